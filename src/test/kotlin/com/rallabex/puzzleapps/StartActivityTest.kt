/*
 * Two Robolectric tests run StartActivity's splash on the main looper's clock. LottieTask.EXECUTOR
 * is replaced with one that runs tasks inline, so the splash animation loads on the test thread.
 * The first test follows the splash to MainActivity, with a consent flag stored beforehand, and
 * checks the list against the puzzle_names array. The second presses Back during the splash and
 * checks that no activity is started later.
 */
package com.rallabex.puzzleapps

import android.os.Looper
import android.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.pieces.PuzzleAdapter
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieTask
import com.inmobi.sdk.InMobiSdk
import com.rallabex.animalgamesforkidspuzzles.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class StartActivityTest {

    /** Splash, consent and ads start-up lead to MainActivity, which lists the puzzles of the res arrays. */
    @Test
    fun startReachesThePuzzleList() {
        LottieTask.EXECUTOR = Executor { it.run() }
        // IABTCF_gdprApplies is the IAB TCF key for whether GDPR applies. Setting it to 1 makes
        // the test expect gdpr=1 on InMobi, with consent reported as not available.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("IABTCF_gdprApplies", 1).commit()
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // the splash animation has played
        assertTrue(start.findViewById<LottieAnimationView>(R.id.splashAnimation).progress > 0f)
        assertFalse(start.isFinishing)
        // At 0.5 s the splash is still open, and by 3.5 s it is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(start.isFinishing)
        // the consent reached the ad network
        assertEquals(1, InMobiSdk.gdprConsent.getInt("gdpr"))
        assertFalse(InMobiSdk.gdprConsent.getBoolean(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE))
        val intent = shadowOf(start).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)

        // MainActivity is built from the intent that the splash sent.
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val adapter = main.findViewById<RecyclerView>(R.id.puzzleRecycler).adapter as PuzzleAdapter
        val names = main.resources.getStringArray(R.array.puzzle_names)
        assertEquals(names.size, adapter.itemCount)
        // As a worked example, with 9 names 9 / 2 = 4, so positions 0 to 4 are unlocked and
        // positions 5 to 8 are locked.
        for (i in names.indices) {
            val puzzle = adapter.getItem(i)
            println("${puzzle.index + 1}. ${puzzle.name} (${puzzle.orientation?.name?.lowercase()}): " +
                if (puzzle.isLocked) "locked" else "unlocked")
            assertEquals(names[i], puzzle.name)
            // up to half the list (integer division) starts unlocked
            assertEquals(i > names.size / 2, puzzle.isLocked)
        }
    }

    @Test
    fun backOnTheSplashFinishesItAndOpensNothingLater() {
        LottieTask.EXECUTOR = Executor { it.run() }
        val controller = Robolectric.buildActivity(StartActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // Back is pressed 0.5 s in. The activity is then destroyed and the clock runs 4 s more, so
        // any delayed start would have fired.
        controller.get().onBackPressed()
        assertTrue(controller.get().isFinishing)
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(null, shadowOf(controller.get()).nextStartedActivity)
    }
}
