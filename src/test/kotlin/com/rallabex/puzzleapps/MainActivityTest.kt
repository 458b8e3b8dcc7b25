/*
 * Robolectric tests that drive MainActivity's puzzle list. Each test builds the activity with
 * start() and then calls idle(), so work queued on the main looper has run before any view is
 * read. saveResult writes a time for a CATEGORY1 puzzle straight into the results preference file,
 * under the key from AppUtils.puzzleKey, so the next list rebuild or loadPuzzles call reads it.
 * MobileAds.setTestFill is set before the activity starts. The tests pair (true, true) with an
 * earned reward, (true, false) with a video closed early, and the unset state with no ad.
 */
package com.rallabex.puzzleapps

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.pieces.PuzzleAdapter
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.rallabex.animalgamesforkidspuzzles.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import puzzle.AppUtils
import puzzle.InfoFragment
import puzzle.PreferenceStore
import puzzle.Puzzle
import puzzle.PuzzleCategory
import puzzle.PuzzleType
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Runs after every test and puts the static ad fill back to (false, false), so a reward set by
     * one test cannot reach the next.
     */
    @After
    fun resetAds() = MobileAds.setTestFill(false, false)

    /**
     * Runs every task already due on the main looper without moving the clock forward, so
     * bindings, clicks and posted work have landed before the assertions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun list(main: MainActivity) = main.findViewById<RecyclerView>(R.id.puzzleRecycler)

    /**
     * A RecyclerView binds holders only near what is on screen, so
     * findViewHolderForAdapterPosition gives null for an unscrolled position and the !! would
     * throw. Scrolling, then idling for layout, comes first.
     */
    private fun item(main: MainActivity, position: Int): View {
        list(main).scrollToPosition(position)
        idle()
        return list(main).findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Times are stored in milliseconds, so 65_000L is 65 s and is shown as "01:05".
     */
    private fun saveResult(index: Int, type: PuzzleType, level: Int, time: Long) = PreferenceStore.putPreference(
        RuntimeEnvironment.getApplication(), PreferenceStore.resultsFileName,
        AppUtils.puzzleKey(PuzzleCategory.CATEGORY1, index, type, level), time)

    /**
     * setup() takes the activity through create, start and resume. The idle afterwards lets the
     * first list layout finish.
     */
    private fun start(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }

    @Test
    fun listShowsSavedResultsAndIsRebuiltOnResume() {
        val controller = start()
        val main = controller.get()
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.categorySpinner).visibility)
        assertEquals(View.GONE, main.findViewById<AdView>(R.id.bannerAdView).visibility)
        val first = item(main, 0)
        assertEquals("Lion", first.findViewById<TextView>(R.id.puzzleName).text)
        assertEquals(View.GONE, first.findViewById<View>(R.id.lockImage).visibility)
        // Position 4 starts locked and position 0 starts unlocked, with no result saved yet, so
        // the stars row is still hidden.
        assertEquals(View.VISIBLE, item(main, 4).findViewById<View>(R.id.lockImage).visibility)
        assertEquals(View.INVISIBLE, item(main, 0).findViewById<View>(R.id.starsRow).visibility)

        // a result saved while the list is away (in a game) shows when the user returns
        controller.pause().stop()
        // The save happens between stop and restart, so only the rebuild on resume can bring it
        // into view.
        saveResult(0, PuzzleType.JIGSAW, 2, 65_000L)
        controller.restart().resume()
        idle()
        val played = item(main, 0)
        assertEquals("01:05", played.findViewById<TextView>(R.id.bestTime).text)
        assertEquals(View.VISIBLE, played.findViewById<View>(R.id.starsRow).visibility)

        // a list dragged by a finger and let go settles with one puzzle in its centre
        val carousel = list(main)
        // The event has down time 0, event time time and a fixed x of 100, so only the vertical
        // position changes.
        fun touch(action: Int, time: Long, y: Float) =
            carousel.dispatchTouchEvent(MotionEvent.obtain(0, time, action, 100f, y, 0))
        touch(MotionEvent.ACTION_DOWN, 0, 300f)
        touch(MotionEvent.ACTION_MOVE, 100, 100f)
        // The finger rests at y=100 from 100 ms to 1000 ms before lifting, so the release comes
        // long after the last movement and the centring is not a fling.
        touch(MotionEvent.ACTION_MOVE, 1000, 100f)
        touch(MotionEvent.ACTION_UP, 1000, 100f)
        // The clock moves 2 s so the settling scroll can finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The centres are integer halves of top+bottom and of the list height, and they must match
        // exactly.
        assertTrue((0 until carousel.childCount).map { carousel.getChildAt(it) }
            .any { (it.top + it.bottom) / 2 == carousel.height / 2 })
    }

    @Test
    fun bestLevelIsTheHighestStoredForTheCurrentType() {
        // Puzzle 1 has two jigsaw results. Level 3 must win even though its 120 s is slower than
        // the 90 s at level 1, and its time is the one that gets reported.
        saveResult(1, PuzzleType.JIGSAW, 1, 90_000L)
        saveResult(1, PuzzleType.JIGSAW, 3, 120_000L)
        saveResult(2, PuzzleType.SLIDE, 4, 30_000L)
        // Called directly, with no activity. It fills the static BaseApplication.puzzleList, which
        // is read below.
        MainActivity.loadPuzzles(RuntimeEnvironment.getApplication(), PuzzleCategory.CATEGORY1)
        val puzzles = BaseApplication.puzzleList
        assertEquals(3, puzzles[1].bestLevelCompleted)
        assertEquals(120_000L, puzzles[1].time)
        // results of the other puzzle type do not count
        assertEquals(0, puzzles[2].bestLevelCompleted)
        assertEquals(0L, puzzles[2].time)
    }

    @Test
    fun tapOnUnlockedPuzzleStoresItAndOpensTheGame() {
        val main = start().get()
        // Position 2 is unlocked, so a tap opens the game at once with the puzzle passed as a
        // Parcelable extra.
        item(main, 2).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(GamePlayActivity::class.java.name, intent.component!!.className)
        assertEquals("Giraffe", intent.getParcelableExtra<Puzzle>(Puzzle.extraKey)!!.name)
        // The -1 default separates "never written" from the stored index 2 and the category index
        // 0.
        assertEquals(2, PreferenceStore.getPreference(main, PreferenceStore.settingsFileName,
            PreferenceStore.indexStartedKey, -1))
        assertEquals(0, PreferenceStore.getPreference(main, PreferenceStore.settingsFileName,
            PreferenceStore.categoryIndexStartedKey, -1))
    }

    @Test
    fun lockedPuzzleWithoutAnAdStaysLocked() {
        val main = start().get()
        // Position 3 is locked, so a tap shows the unlock dialog instead of a game. "Not now" only
        // closes it.
        item(main, 3).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<Button>(R.id.btnNotNow).performClick()
        assertFalse(dialog.isShowing)

        item(main, 3).performClick()
        // With no ad fill, "Yes" ends in the error toast with the progress hidden, and the puzzle
        // is not opened.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnYes).performClick()
        idle()
        assertEquals(main.getString(R.string.error_msg), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, main.findViewById<View>(R.id.rewardProgress).visibility)
        assertTrue(BaseApplication.puzzleList[3].isLocked)
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun earnedRewardUnlocksForGoodAndStartsTheGame() {
        MobileAds.setTestFill(true, true)
        val controller = start()
        val main = controller.get()
        item(main, 4).performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnYes).performClick()
        idle()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals("Panda", intent.getParcelableExtra<Puzzle>(Puzzle.extraKey)!!.name)
        // Pausing and resuming rebuilds the list from stored state, which shows the unlock
        // outlived the reward callback.
        controller.pause().resume()
        idle()
        assertFalse(BaseApplication.puzzleList[4].isLocked)
        assertEquals(View.GONE, item(main, 4).findViewById<View>(R.id.lockImage).visibility)
    }

    @Test
    fun closingTheVideoEarlyKeepsThePuzzleLocked() {
        MobileAds.setTestFill(true, false)
        val main = start().get()
        item(main, 3).performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnYes).performClick()
        idle()
        assertEquals(main.getString(R.string.complete_video_ad), ShadowToast.getTextOfLatestToast())
        assertTrue(BaseApplication.puzzleList[3].isLocked)
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun infoButtonTogglesThePanelAndBackClosesItFirst() {
        val controller = start()
        fun main() = controller.get()
        fun info() = main().findViewById<View>(R.id.infoButton)
        // The fragment is looked up again on each call, because recreate() replaces the activity
        // and its fragment manager.
        fun shown() = (main().supportFragmentManager.findFragmentById(R.id.infoFragmentContainer) as? InfoFragment)?.isAdded == true
        info().performClick()
        idle()
        assertTrue(shown())
        info().performClick()
        idle()
        assertFalse(shown())

        // the same holds for a panel restored when the device is turned
        for (turned in listOf(false, true)) {
            // The first pass opens the panel without turning the device; the second turns it
            // through recreate() before Back.
            info().performClick()
            idle()
            if (turned) controller.recreate().also { idle() }
            assertTrue(shown())
            main().onBackPressed()
            idle()
            assertFalse(shown())
            assertFalse(main().isFinishing)
        }
        // The panel is open across recreation and then closed by its button, so Back has no panel
        // left to close and finishes the activity.
        info().performClick()
        controller.recreate()
        idle()
        info().performClick()
        idle()
        assertFalse(shown())
        main().onBackPressed()
        assertTrue(main().isFinishing)
    }
}
