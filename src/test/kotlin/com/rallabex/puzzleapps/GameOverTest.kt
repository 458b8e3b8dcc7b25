/*
 * Drives the slide puzzle under Robolectric from a nearly solved board into GameOver and checks
 * what follows: the saved best time and star animation, the replay, next and home buttons, a
 * rewarded-ad unlock, the rate dialog every third visit, and interstitials on back. Before each
 * test the slide type is forced, and after each the ad test fill and the shared interstitial are
 * cleared so no ad carries into the next test. solve finishes a board at a chosen clock time,
 * gameOverIntent takes the intent the game then starts, and gameOver builds GameOver from it.
 */
package com.rallabex.puzzleapps

import android.content.Intent
import android.media.SoundPool
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.ads.MobileAds
import com.rallabex.animalgamesforkidspuzzles.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import puzzle.AppUtils
import puzzle.PreferenceStore
import puzzle.Puzzle
import puzzle.PuzzleCategory
import puzzle.PuzzleTile
import puzzle.PuzzleType
import java.time.Duration

/** Completion, game over with its rate dialog and reward unlock, back with interstitial. */
@RunWith(RobolectricTestRunner::class)
class GameOverTest {
    /**
     * Advances the main looper's clock by ms, 2 s by default, and runs whatever posted work falls
     * due in that span.
     */
    private fun idle(ms: Long = 2000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Before
    fun slideGame() {
        settings().edit().putString(PreferenceStore.puzzleTypeKey, PuzzleType.SLIDE.name).commit()
    }

    @After
    fun resetAds() {
        MobileAds.setTestFill(false, false)
        BaseApplication.interstitialAd = null
    }

    /** Opens the game restored one move short of solved and, with [ms] on its clock, slides the last tile home. */
    private fun solve(game: Intent, ms: Long): GamePlayActivity {
        // Tiles 0 to 8 in order except the last two: cell 7 is empty and tile 7 sits in cell 8.
        // Sliding the bottom-right tile left therefore solves the board.
        val tiles = Array<PuzzleTile?>(9) { PuzzleTile(it, 0) }.also { it[8] = it[7]; it[7] = null }
        // Given to setup as the saved instance state, so the activity is created from this board
        // and puzzle.
        val state = Bundle().apply {
            putParcelable(Puzzle.extraKey, game.getParcelableExtra<Puzzle>(Puzzle.extraKey))
            putParcelableArray(PuzzleTile.getTilesKey(), tiles)
        }
        val activity = Robolectric.buildActivity(GamePlayActivity::class.java, game).setup(state).get()
        val clock = activity.findViewById<Chronometer>(R.id.timer_view)
        val board = activity.findViewById<View>(R.id.slide_puzzle_view)
        // w is one column's width. Touches at five sixths of the height fall in the bottom row's
        // middle: x of 2.5w is the centre of the right cell and 1.5w the centre of the middle one.
        val w = board.width / 3f
        fun touch(action: Int, x: Float) =
            board.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, board.height * 5 / 6f, 0))
        touch(MotionEvent.ACTION_DOWN, 2.5f * w)
        touch(MotionEvent.ACTION_MOVE, 1.5f * w)
        // Idles until the chronometer, counting from clock.base, reads ms. For example, with ms
        // 42000 and 1500 already elapsed, it idles 40500 ms before the lift ends the move.
        idle(ms - (SystemClock.elapsedRealtime() - clock.base))
        touch(MotionEvent.ACTION_UP, 1.5f * w)
        return activity
    }

    /** Solves puzzle [index] opened from the list in [ms] and returns the intent that opens its game over. */
    private fun gameOverIntent(index: Int, ms: Long): Intent {
        val game = solve(tapPuzzle(index), ms)
        // The idle lets posted work after the solve run before the started intent is read.
        idle()
        return shadowOf(game).nextStartedActivity
    }

    private fun gameOver(intent: Intent) = Robolectric.buildActivity(GameOver::class.java, intent).setup().get()

    /**
     * Gives the Puzzle index from the next intent this activity started, or null if it started
     * none. Reading nextStartedActivity removes that intent, so each call sees the following one.
     */
    private fun startedPuzzle(from: android.app.Activity): Int? =
        shadowOf(from).nextStartedActivity?.getParcelableExtra<Puzzle>(Puzzle.extraKey)?.index

    @Test
    fun solvingSavesTheTimeAndPlaysTheStarsIntoGameOver() {
        // Level 2 is set before the game opens; both the star count and the result key below
        // expect it.
        settings().edit().putInt(PreferenceStore.puzzleLevelKey, 2).commit()
        val game = solve(tapPuzzle(2), 42_000)
        val stars = game.findViewById<LottieAnimationView>(R.id.starsAnimation)
        assertTrue(stars.isAnimating)
        // Counts ShapeGroup in the composition's text: splitting on two occurrences gives 3 parts,
        // minus 1 is 2, one per level.
        assertEquals(2, stars.composition.toString().split("ShapeGroup").size - 1)
        // soundPool is private, so it is read by reflection to ask its shadow whether the star
        // sound played.
        val sounds = GamePlayActivity::class.java.getDeclaredField("soundPool").apply { isAccessible = true }
        assertTrue(shadowOf(sounds.get(game) as SoundPool).wasResourcePlayed(R.raw.star))
        // The time is stored in ms under a key built from category, puzzle index, type and level;
        // 42000 / 1000 gives 42.
        assertEquals(42L, results().getLong(AppUtils.puzzleKey(PuzzleCategory.CATEGORY1, 2, PuzzleType.SLIDE, 2), 0) / 1000)
        idle()
        assertEquals("00:42", game.findViewById<Chronometer>(R.id.timer_view).text)
        assertTrue(game.isFinishing)
        assertEquals(GameOver::class.java.name, shadowOf(game).nextStartedActivity.component!!.className)
    }

    @Test
    fun gameOverShowsTimeAndStarsAndOffersReplayNextAndHome() {
        // 65000 ms is shown as 01:05, and with no level set in this test only the first star is
        // filled.
        val intent = gameOverIntent(1, 65_000)
        var over = gameOver(intent)
        assertEquals("01:05", over.findViewById<TextView>(R.id.timeText).text)
        val filled = listOf(R.id.img_star_1, R.id.img_star_2, R.id.img_star_3, R.id.img_star_4).map {
            shadowOf(over.findViewById<ImageView>(it).drawable).createdFromResId == R.drawable.ic_star_filled_24dp
        }
        assertEquals(listOf(true, false, false, false), filled)

        over.findViewById<View>(R.id.playAgainButton).performClick()
        assertEquals(1, startedPuzzle(over))
        assertTrue(over.isFinishing)
        // Each button is tried on a fresh GameOver from the same intent, because the previous one
        // is finishing after its click.
        over = gameOver(intent)
        over.findViewById<View>(R.id.watchAdButton).performClick()
        // From puzzle 1, the watch button starts the next puzzle, index 2, straight away.
        assertEquals(2, startedPuzzle(over))
        over = gameOver(intent)
        over.findViewById<View>(R.id.homeButton).performClick()
        assertTrue(over.isFinishing)
        assertNull(shadowOf(over).nextStartedActivity)
    }

    @Test
    fun lockedNextPuzzleIsUnlockedByARewardedAd() {
        // Puzzle 3, the one after 2, is still locked here, as asserted below.
        val over = gameOver(gameOverIntent(2, 30_000))
        val watch = over.findViewById<View>(R.id.watchAdButton)
        watch.performClick()
        // The watch button opens a dialog whose Yes asks for a rewarded ad. With the test fill
        // off, only an error toast follows: puzzle 3 stays locked and nothing starts.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnYes).performClick()
        idle()
        assertEquals(app.getString(R.string.error_msg), ShadowToast.getTextOfLatestToast())
        assertTrue(BaseApplication.puzzleList[3].isLocked)
        assertNull(shadowOf(over).nextStartedActivity)

        // With both fill flags on, the reward comes through: the unlock is saved under unlockedKey
        // plus _3, and puzzle 3 starts.
        MobileAds.setTestFill(true, true)
        watch.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnYes).performClick()
        idle()
        assertTrue(results().getBoolean(PreferenceStore.unlockedKey + "_3", false))
        assertEquals(3, startedPuzzle(over))
        assertTrue(over.isFinishing)
    }

    @Test
    fun backFromGameAndGameOverShowsAnInterstitialOnEvenVisits() {
        // Only the first fill flag is on; after idling, an interstitial is held.
        MobileAds.setTestFill(true, false)
        val intent = tapPuzzle(2)
        val game = Robolectric.buildActivity(GamePlayActivity::class.java, intent).setup().get()
        idle()
        assertNotNull(BaseApplication.interstitialAd)
        // The first back, an odd count, finishes at once and leaves the interstitial held.
        game.onBackPressed()
        assertTrue(game.isFinishing)
        assertNotNull(BaseApplication.interstitialAd)

        val over = gameOver(gameOverIntent(2, 30_000))
        over.onBackPressed()
        // The second back, an even count, waits instead of finishing. After idling, the held
        // interstitial is gone and the activity finishes.
        assertFalse(over.isFinishing)
        idle()
        assertTrue(over.isFinishing)
        assertNull(BaseApplication.interstitialAd)
        assertEquals(2, AppUtils.getBackToMainCount(app))
    }

    /** A slower solve keeps the saved time, a faster one replaces it; each level has its own key. */
    @Test
    fun bestTimeIsKeptPerLevelUntilBeaten() {
        val open = tapPuzzle(2)
        fun seconds(level: Int) =
            results().getLong(AppUtils.puzzleKey(PuzzleCategory.CATEGORY1, 2, PuzzleType.SLIDE, level), 0) / 1000
        solve(open, 42_000)
        // At 50 s this solve is slower than the saved 42 s, so 42 stays; the 30 s solve then
        // replaces it.
        solve(open, 50_000)
        assertEquals(42L, seconds(1))
        solve(open, 30_000)
        assertEquals(30L, seconds(1))
        // Level 3 writes its own key, so level 1 keeps its 30 s.
        settings().edit().putInt(PreferenceStore.puzzleLevelKey, 3).commit()
        solve(open, 60_000)
        assertEquals(listOf(30L, 60L), listOf(seconds(1), seconds(3)))
    }

    @Test
    fun nextPuzzleAfterTheLastIsTheFirst() {
        // Index 4 is the last of the five puzzles, so the next one wraps round to index 0.
        val over = gameOver(Intent(app, GameOver::class.java).putExtra(Puzzle.extraKey, BaseApplication.puzzleList[4]))
        over.findViewById<View>(R.id.watchAdButton).performClick()
        assertEquals(0, startedPuzzle(over))
    }

    /** Shown on the 1st, 4th, 7th... game over until rated; Not now only closes, No and Yes mark it rated. */
    @Test
    fun rateDialogShowsEveryThirdGameOverUntilRated() {
        val intent = gameOverIntent(2, 10_000)
        var last: android.app.Dialog? = null
        // Builds a GameOver and returns the newest dialog only if it differs from the last one
        // seen; null means this visit showed no rate dialog.
        fun visit(): android.app.Dialog? {
            gameOver(intent)
            return ShadowDialog.getLatestDialog().takeIf { it !== last }?.also { last = it }
        }
        fun rated() = settings().getBoolean(PreferenceStore.appRatedKey, false)

        // On visit 1 the dialog shows, and Not now closes it without marking the app rated.
        visit()!!.findViewById<View>(R.id.btnNotNow).performClick()
        assertFalse(last!!.isShowing)
        assertFalse(rated())
        // Visits 2 and 3 show no dialog; visit 4 shows it again.
        assertEquals(listOf(null, null), List(2) { visit() })
        visit()!!.findViewById<View>(R.id.btnNo).performClick()
        assertTrue(rated())
        // Once rated, visits 5 to 7 show nothing.
        assertEquals(listOf(null, null, null), List(3) { visit() })

        // Clearing the rated flag and the count restarts the cycle, so the next visit counts as a
        // first one.
        settings().edit().remove(PreferenceStore.appRatedKey).remove(PreferenceStore.rateCountKey).commit()
        visit()!!.findViewById<View>(R.id.btnYes).performClick()
        // Yes opens the store's market page for this app's package.
        assertEquals("market://details?id=" + app.packageName, shadowOf(app).nextStartedActivity.dataString)
        assertTrue(rated())
    }

    /** Every back is counted; it waits for an interstitial only on an even count and when one is held. */
    @Test
    fun backWaitsForAnInterstitialOnlyOnEvenCountsWithOneHeld() {
        val open = tapPuzzle(2)
        // Opens a game, presses back and reports whether the activity finished at once; the
        // trailing idle lets any waiting work finish before the next visit.
        fun leavesAtOnce(): Boolean {
            val game = Robolectric.buildActivity(GamePlayActivity::class.java, open).setup().get()
            idle()
            game.onBackPressed()
            return game.isFinishing.also { idle() }
        }
        // With no fill, backs 1 and 2 both leave at once, whatever the count.
        assertEquals(listOf(true, true), List(2) { leavesAtOnce() })
        MobileAds.setTestFill(true, false)
        // With an interstitial held, backs 3 to 6 alternate: odd counts leave at once, while 4 and
        // 6 wait.
        assertEquals(listOf(true, false, true, false), List(4) { leavesAtOnce() })
        // All six backs were counted, including those that left at once.
        assertEquals(6, AppUtils.getBackToMainCount(app))
    }

    /** The shared list is lost with the process; the saved state brings back the list and this result. */
    @Test
    fun recreatedGameOverKeepsItsPuzzleAndTheList() {
        val intent = gameOverIntent(2, 42_000)
        // The state is saved before the shared list is emptied. The GameOver rebuilt from it is
        // expected to restore all five puzzles and still show the 42 s result.
        val state = Bundle().also { Robolectric.buildActivity(GameOver::class.java, intent).setup().saveInstanceState(it) }
        BaseApplication.puzzleList = ArrayList()
        val over = Robolectric.buildActivity(GameOver::class.java, intent).setup(state).get()
        assertEquals(5, BaseApplication.puzzleList.size)
        assertEquals("00:42", over.findViewById<TextView>(R.id.timeText).text)
        over.findViewById<View>(R.id.playAgainButton).performClick()
        assertEquals(2, startedPuzzle(over))
    }
}
