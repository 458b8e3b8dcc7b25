/*
 * Robolectric tests for GamePlayActivity in slide mode, run with native graphics. Every test first
 * stores SLIDE as the puzzle type, then opens a game through tapPuzzle, so the intent is the one
 * MainActivity really sends. Time is moved forward with idle(ms), and the Chronometer text is read
 * to check when the timer counts and when it pauses. The settings panel is opened and closed by
 * touches sent through the window, and a panel that is not added reads as null. slideTile turns a
 * tile index into a finger drag toward the gap, so board rules are tested through touch handling
 * rather than by calling move methods.
 */
package com.rallabex.puzzleapps

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.TextView
import android.widget.ToggleButton
import androidx.recyclerview.widget.RecyclerView
import com.rallabex.animalgamesforkidspuzzles.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import puzzle.PreferenceStore
import puzzle.PuzzleTile
import puzzle.PuzzleType
import puzzle.SettingsFragment
import java.time.Duration
import kotlin.math.sign

/** The slide puzzle, the settings panel, the timer, restart and recreation. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SlidePuzzleTest {
    /**
     * With ms = 0 this only runs tasks already due. A positive value also moves the clock, which
     * drives the Chronometer and any delayed posts.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Before
    fun slideType() {
        // commit() writes synchronously, so the type is stored before the game activity reads it.
        settings().edit().putString(PreferenceStore.puzzleTypeKey, PuzzleType.SLIDE.name).commit()
    }

    /** Opens puzzle [index] from MainActivity's list, as a user would. */
    private fun openGame(index: Int = 2): ActivityController<GamePlayActivity> =
        Robolectric.buildActivity(GamePlayActivity::class.java, tapPuzzle(index)).setup()

    /**
     * These helpers look views up on the receiver each time, so they follow the new activity after
     * recreate().
     */
    private fun GamePlayActivity.board() = findViewById<PuzzleView>(R.id.slide_puzzle_view)
    private fun GamePlayActivity.clock() = findViewById<Chronometer>(R.id.timer_view)
    /**
     * Returns null when the fragment is missing or not added, so the tests can use null to mean
     * the panel is closed.
     */
    private fun GamePlayActivity.settingsPanel() =
        supportFragmentManager.findFragmentById(R.id.fragment_settings)?.takeIf { it.isAdded }?.requireView()
    /** Taps the settings toggle through the window, where it shows, as a finger does. */
    private fun GamePlayActivity.toggleSettings() {
        val toggle = findViewById<ToggleButton>(R.id.btn_settings)
        // The touch goes to the toggle's centre in window coordinates, so whatever view lies on
        // top at that point receives it, as it would for a finger.
        val at = IntArray(2).also { toggle.getLocationInWindow(it) }
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) window.decorView.dispatchTouchEvent(
            MotionEvent.obtain(0, 0, action, at[0] + toggle.width / 2f, at[1] + toggle.height / 2f, 0))
        idle()
    }

    /**
     * One entry per cell in board order, with null marking the gap.
     */
    private fun PuzzleView.numbers(): List<Int?> = mTiles!!.map { it?.number }

    /** Drags the tile at [from] toward the gap by [tiles] tile sizes and lets go. */
    private fun PuzzleView.slideTile(from: Int, tiles: Float) {
        // The board is square, so 9 tiles give a side of 3.
        val size = Math.sqrt(mTiles!!.size.toDouble()).toInt()
        val gap = mTiles!!.indexOf(null)
        val w = width / size.toFloat()
        val h = height / size.toFloat()
        // This is the centre of cell from, with column from % size and row from / size. For from=7
        // on a 3x3 board that is (1.5w, 2.5h).
        val x = (from % size + 0.5f) * w
        val y = (from / size + 0.5f) * h
        // Each axis moves by the sign of the gap's offset from the tile, times the tile count.
        // With the gap at 8 and from=7 that gives dx = +w·tiles and dy = 0. A tile in neither the
        // gap's row nor its column gets a diagonal drag.
        val dx = (gap % size - from % size).sign * w * tiles
        val dy = (gap / size - from / size).sign * h * tiles
        dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0))
        dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + dx, y + dy, 0))
    }


    @Test
    fun slideTilesIntoTheGapShowTheImageAndRunTheTimer() {
        val controller = openGame()
        val game = controller.get()
        val board = game.board()
        assertEquals(View.VISIBLE, game.findViewById<View>(R.id.slidePuzzleLayout).visibility)
        assertEquals(9, board.mTiles!!.size)
        assertEquals(listOf(null), board.numbers().filter { it == null })
        assertTrue(board.mShowNumbers)

        // a deal that came out solved (about 1 in 10^5) would be over at the first touch: deal again
        while (board.numbers() == (0..7).toList() + null) game.findViewById<View>(R.id.btnRestart).performClick()
        val gap = board.mTiles!!.indexOf(null)
        // never the last cell, so this slide cannot solve the deal
        val neighbour = if (gap % 3 == 0) gap + 1 else gap - 1
        val tile = board.mTiles!![neighbour]!!.number
        val before = board.numbers()
        // A quarter-tile drag leaves the board as it was, while a full tile width moves the tile
        // into the gap.
        board.slideTile(neighbour, 0.25f)
        assertEquals(before, board.numbers())
        board.slideTile(neighbour, 1f)
        assertEquals(tile, board.mTiles!![gap]!!.number)
        assertEquals(null, board.mTiles!![neighbour])

        // Two seconds of play give "00:02".
        idle(2000)
        assertEquals("00:02", game.clock().text)
        game.findViewById<View>(R.id.btn_show_image).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertTrue(dialog.findViewById<ImageView>(R.id.iVFullImage).drawable != null)
        // While the picture dialog shows, the timer is held: 3 more seconds still read "00:02".
        idle(3000)
        assertEquals("00:02", game.clock().text)
        // the whole picture, at most of the screen's width, in the giraffe's 3:4
        val picture = dialog.findViewById<ImageView>(R.id.iVFullImage)
        // The check is more than 3/4 of the window width, with height equal to width·4/3 within 1
        // px.
        assertTrue(picture.width > game.window.decorView.width * 3 / 4)
        assertEquals(picture.width * 4 / 3f, picture.height.toFloat(), 1f)
        dialog.findViewById<View>(R.id.bFullScreenClose).performClick()
        idle()
        assertFalse(dialog.isShowing)
        // After the dialog closes, 1 s gives "00:03".
        idle(1000)
        assertEquals("00:03", game.clock().text)
        // while the picture shows, leaving the app and coming back keeps the time; Back closes it
        game.findViewById<View>(R.id.btn_show_image).performClick()
        val again = ShadowDialog.getLatestDialog()
        idle(2000)
        // Two seconds in the dialog, 1 s stopped and 1 s after resuming all leave the clock at
        // "00:03". Only the second after Back counts, giving "00:04".
        controller.pause().stop()
        idle(1000)
        controller.start().resume()
        idle(1000)
        assertEquals("00:03", game.clock().text)
        again.onBackPressed()
        idle()
        assertFalse(again.isShowing)
        idle(1000)
        assertEquals("00:04", game.clock().text)

        // the numbers setting takes effect at once
        game.toggleSettings()
        // The switch is clicked on the panel's view rather than through the toggle, and the
        // board's flag must change at once.
        game.settingsPanel()!!.findViewById<View>(R.id.switchNumberRotate).performClick()
        assertFalse(board.mShowNumbers)
    }

    @Test
    fun settingsPanelStoresChoicesPausesTheTimerAndDealsAgainOnClose() {
        // in either orientation the toggle opens and closes the panel, which pauses the timer; the
        // menu's words read whole and the jigsaw pieces strip is hidden in slide mode
        for (land in listOf(true, false)) {
            // Each orientation opens a different puzzle, 0 in landscape and 2 in portrait.
            RuntimeEnvironment.setQualifiers(if (land) "land" else "port")
            val game = openGame(if (land) 0 else 2).get()
            // A line count of 1 means the Restart label fits without wrapping.
            assertEquals(1, game.findViewById<TextView>(R.id.btnRestart).lineCount)
            for (strip in intArrayOf(R.id.piecesList, R.id.btnScrollUp, R.id.btnScrollDown)) {
                assertFalse(game.findViewById<View>(strip).isShown)
            }
            game.toggleSettings()
            // Two seconds with the panel open and 1 s after closing give "00:01", so only the
            // closed second counted.
            idle(2000)
            assertTrue(game.settingsPanel() != null)
            game.toggleSettings()
            idle(1000)
            assertTrue(game.settingsPanel() == null)
            assertEquals("00:01", game.clock().text)
        }
        val game = openGame().get()
        game.toggleSettings()
        val panel = game.settingsPanel()!!
        idle(2000)
        // The panel is opened right at the start, so 2 s later the clock still reads "00:00".
        assertEquals("00:00", game.clock().text)

        // The choices are stored as they are clicked, before the panel closes. Size child 1 is
        // stored as 4 and as level 2, and hiding the timer shows at once as INVISIBLE.
        panel.findViewById<View>(R.id.optJigsawPuzzle).performClick()
        (panel.findViewById<View>(R.id.switchPuzzlePieces) as android.view.ViewGroup).getChildAt(1).performClick()
        panel.findViewById<View>(R.id.switchNumberRotate).performClick()
        panel.findViewById<View>(R.id.switchTime).performClick()
        panel.findViewById<View>(R.id.switchSound).performClick()
        val stored = settings()
        assertEquals(PuzzleType.JIGSAW.name, stored.getString(PreferenceStore.puzzleTypeKey, null))
        assertEquals(4, stored.getInt(PreferenceStore.puzzleSizeKey, 0))
        assertEquals(2, stored.getInt(PreferenceStore.puzzleLevelKey, 0))
        assertTrue(stored.getBoolean(PreferenceStore.rotatePiecesKey, false))
        assertFalse(stored.getBoolean(PreferenceStore.showTimerKey, true))
        assertFalse(stored.getBoolean(PreferenceStore.soundKey, true))
        assertEquals(View.INVISIBLE, game.clock().visibility)

        // Closing the panel applies the jigsaw type: the slide layout goes and the jigsaw layout
        // and pieces strip show.
        panel.findViewById<View>(R.id.btnClose).performClick()
        idle(1000)
        assertTrue(game.settingsPanel() == null)
        assertFalse(game.findViewById<ToggleButton>(R.id.btn_settings).isChecked)
        assertEquals(View.GONE, game.findViewById<View>(R.id.slidePuzzleLayout).visibility)
        assertEquals(View.VISIBLE, game.findViewById<View>(R.id.main_jigsaw_puzzle_layout).visibility)
        assertTrue(game.findViewById<View>(R.id.piecesList).isShown)
    }

    @Test
    fun starsFollowSizeAndTheNumbersOrRotateRule() {
        val controller = openGame()
        val game = controller.get()
        game.toggleSettings()
        val panel = game.settingsPanel()!!
        val sizes = panel.findViewById<android.view.ViewGroup>(R.id.switchPuzzlePieces)
        val toggle = panel.findViewById<androidx.appcompat.widget.SwitchCompat>(R.id.switchNumberRotate)
        fun level() = settings().getInt(PreferenceStore.puzzleLevelKey, 0)
        // A star counts as lit when its drawable was created from star_on. The four star views are
        // found by the names img_star_1 to img_star_4.
        fun stars() = (1..4).count {
            val star = panel.findViewById<ImageView>(panel.resources.getIdentifier("img_star_$it", "id", app.packageName))
            shadowOf(star.drawable).createdFromResId == R.drawable.star_on
        }

        // Size child 0 gives level 1 and one lit star.
        sizes.getChildAt(0).performClick()
        assertEquals(1, level())
        assertEquals(1, stars())
        // x36 sliding: four stars only without numbers; the toggle is shown off for a moment
        sizes.getChildAt(3).performClick()
        assertFalse(toggle.isChecked)
        idle(300)
        assertTrue(toggle.isChecked)
        assertEquals(3, level())
        toggle.performClick()
        assertEquals(4, level())
        assertEquals(4, stars())
        // x36 jigsaw: four stars only with rotation
        panel.findViewById<View>(R.id.optJigsawPuzzle).performClick()
        // Switching to jigsaw resets the toggle to SettingsFragment.defaultRotate and leaves level
        // 3 until the toggle is clicked.
        assertEquals(SettingsFragment.defaultRotate, toggle.isChecked)
        assertEquals(3, level())
        toggle.performClick()
        assertEquals(4, level())
        // the device turned while the toggle is forced: the new panel is shown, the old one is let go
        toggle.performClick()
        // Sizes 2 and then 3 force the toggle on. The activity is recreated with that pending, and
        // the new activity's panel must still be present.
        sizes.getChildAt(2).performClick()
        sizes.getChildAt(3).performClick()
        assertTrue(toggle.isChecked)
        controller.recreate()
        idle(1000)
        assertTrue(controller.get().settingsPanel() != null)
    }

    @Test
    fun resetAsksFirstAndClearsOnlyTheResults() {
        // The key is written by hand in the CATEGORY1_index_TYPE_level form, with 42 s as the
        // time.
        results().edit().putLong("CATEGORY1_2_SLIDE_1", 42_000L).commit()
        val game = openGame().get()
        game.toggleSettings()
        val panel = game.settingsPanel()!!
        panel.findViewById<View>(R.id.btnReset).performClick()
        val ask = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The positive button is not the confirming one, so the result survives.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(results().contains("CATEGORY1_2_SLIDE_1"))

        panel.findViewById<View>(R.id.btnReset).performClick()
        val confirm = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The negative button carries "Yes" and clears the whole results file. The settings file
        // is left alone, as the stored type shows.
        assertEquals(app.getString(R.string.yes), confirm.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(results().all.isEmpty())
        assertEquals(PuzzleType.SLIDE.name, settings().getString(PreferenceStore.puzzleTypeKey, null))

        // progress was reset: closing the panel deals the puzzle again
        val tiles = game.board().mTiles
        panel.findViewById<View>(R.id.btnClose).performClick()
        idle()
        // assertNotSame compares references, so the board must hold a new tile array and not
        // merely a reshuffled one.
        assertNotSame(tiles, game.board().mTiles)
    }

    @Test
    fun restartDealsAgainAndZeroesTheTimer() {
        val game = openGame().get()
        idle(3000)
        val tiles = game.board().mTiles
        // Three seconds of play are dropped, so restart gives "00:00" and a new tile array.
        game.findViewById<View>(R.id.btnRestart).performClick()
        idle()
        assertNotSame(tiles, game.board().mTiles)
        assertEquals("00:00", game.clock().text)
    }

    @Test
    fun recreationKeepsPuzzleTimeTilesAndOpenSettings() {
        val controller = openGame()
        idle(5000)
        val numbers = controller.get().board().numbers()
        // The panel is opened after 5 s, just before recreation, so the restored clock must read
        // "00:05".
        controller.get().toggleSettings()
        controller.recreate()
        idle()
        val game = controller.get()
        assertEquals("Giraffe", game.puzzleItem.name)
        assertEquals(numbers, game.board().numbers())
        assertTrue(game.findViewById<ToggleButton>(R.id.btn_settings).isChecked)
        assertTrue(game.settingsPanel() != null)
        assertEquals("00:05", game.clock().text)
        // the timer stays paused while the panel is open
        idle(2000)
        assertEquals("00:05", game.clock().text)
    }

    @Test
    fun boardRulesMovesMisplacedCountAndSolvedDetection() {
        val game = openGame().get()
        val board = game.board()
        // one tile from solved: 0 1 2 / 3 4 5 / 6 _ 7
        val tiles = Array<PuzzleTile?>(9) { PuzzleTile(it, 0) }.also { it[8] = it[7]; it[7] = null }
        board.startGame(tiles, 1, null, game.puzzleItem, 3)
        assertFalse(board.checkSolved())
        // a tile out of line with the gap does not move
        board.slideTile(0, 1f)
        assertEquals(null, board.mTiles!![7])
        // Cell 8 lies right of the gap, so tile 7 slides left and the board becomes solved.
        board.slideTile(8, 1f)
        assertTrue(board.checkSolved())
        assertTrue(board.isSolved())
        // a board restored solved counts as solved at once
        board.startGame(Array(9) { if (it == 8) null else PuzzleTile(it, 0) }, 1, null, game.puzzleItem, 3)
        assertTrue(board.isSolved())
        // a gap at the row start moves the whole row: _ 6 7 -> 6 7 _
        board.startGame(Array(9) { i -> if (i == 6) null else PuzzleTile(if (i > 6) i - 1 else i, 0) }, 1, null, game.puzzleItem, 3)
        assertFalse(board.checkSolved())
        board.slideTile(8, 1f)
        // solved: the gap is filled
        assertTrue(board.checkSolved())
        assertEquals((0..8).toList(), board.numbers())
    }
}
