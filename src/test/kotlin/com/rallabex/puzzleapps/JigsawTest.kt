package com.rallabex.puzzleapps

import android.content.ClipData
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.DragEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.rallabex.animalgamesforkidspuzzles.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.DragEventBuilder
import puzzle.PreferenceStore
import puzzle.PuzzleGroup
import puzzle.PuzzlePiece
import puzzle.PuzzlePiece.BumpType.FEMALE_BUMP
import puzzle.PuzzlePiece.BumpType.MALE_BUMP
import puzzle.PuzzlePiece.BumpType.NO_BUMP
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class JigsawTest {
    private fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Stores the piece setting, then opens puzzle [index] from MainActivity as a tap does. */
    private fun open(index: Int, size: Int = 3, rotate: Boolean = false): GamePlayActivity {
        PreferenceStore.putPreference(app, PreferenceStore.settingsFileName, PreferenceStore.puzzleSizeKey, size)
        PreferenceStore.putPreference(app, PreferenceStore.settingsFileName, PreferenceStore.rotatePiecesKey, rotate)
        val game = Robolectric.buildActivity(GamePlayActivity::class.java, tapPuzzle(index)).setup().get()
        idle()
        return game
    }

    private fun children(game: GamePlayActivity) = board(game).let { b -> (0 until b.childCount).map { b.getChildAt(it) } }
    private fun group(game: GamePlayActivity, id: Int) = children(game).filterIsInstance<PuzzleGroup>().first { it.groupID == id }
    private fun pieceAt(game: GamePlayActivity, id: Int) = children(game).filterIsInstance<PuzzlePiece>().first { it.idNo == id }
    private fun board(game: GamePlayActivity) = game.findViewById<RelativeLayout>(R.id.jigsawBoard)
    private fun pieceList(game: GamePlayActivity) = game.findViewById<RecyclerView>(R.id.piecesList)

    @Suppress("UNCHECKED_CAST")
    private fun listed(game: GamePlayActivity): List<PuzzleGroup> {
        val adapter = pieceList(game).adapter!!
        return adapter.javaClass.getDeclaredField("puzzleGroupsArrayList").apply { isAccessible = true }.get(adapter) as List<PuzzleGroup>
    }

    /** Drags group [id] out of the pieces list (a move on its row) and drops it at board point x, y. */
    private fun drag(game: GamePlayActivity, id: Int, x: Float, y: Float) {
        val g = group(game, id)
        val position = listed(game).indexOf(g)
        pieceList(game).scrollToPosition(position)
        idle()
        touch(pieceList(game).findViewHolderForAdapterPosition(position)!!.itemView.findViewById(R.id.pieceImage), MotionEvent.ACTION_MOVE, 5f, 5f)
        idle()
        val clip = ClipData.newPlainText("groupID", id.toString())
        for (action in intArrayOf(DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED)) {
            game.window.decorView.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y)
                .setClipData(clip).setClipDescription(clip.description).build())
        }
        idle()
    }

    /** Drops group [id] from the list so that its first piece lands on its home (or off by dx, dy). */
    private fun dragHome(game: GamePlayActivity, id: Int, dx: Int = 0, dy: Int = 0) {
        val g = group(game, id)
        val p = g.grouppedPieces[0]
        drag(game, id, p.xCoord + dx + g.width / 2f, p.yCoord + dy + g.height / 2f)
    }

    private fun touch(v: View, action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        MotionEvent.obtain(t, t, action, x, y, 0).also { v.dispatchTouchEvent(it) }.recycle()
    }

    /** Moves a group with the finger by dx, dy and lifts it. */
    private fun move(g: PuzzleGroup, dx: Int, dy: Int) {
        touch(g, MotionEvent.ACTION_DOWN, 500f, 500f)
        touch(g, MotionEvent.ACTION_MOVE, 500f + dx, 500f + dy)
        touch(g, MotionEvent.ACTION_UP, 500f + dx, 500f + dy)
        idle(600)
    }

    private fun margins(g: View) = (g.layoutParams as RelativeLayout.LayoutParams).let { it.leftMargin to it.topMargin }

    private fun moveHome(g: PuzzleGroup) {
        val p = g.grouppedPieces[0]
        move(g, p.xCoord - margins(g).first - p.left, p.yCoord - margins(g).second - p.top)
    }

    /** A landscape puzzle is played by dragging every piece from the list to its home. */
    @Test
    @Config(qualifiers = "land")
    fun landscapeJigsawIsPlayedFromTheListToTheEnd() {
        val game = open(0)
        val helper = game.findViewById<ImageView>(R.id.helper_image)
        game.findViewById<View>(R.id.btn_show_image).performClick()
        assertEquals(View.VISIBLE, helper.visibility)
        assertTrue((helper.drawable as BitmapDrawable).bitmap.sameAs(BitmapFactory.decodeResource(game.resources, R.drawable.puzzle_lion)))
        assertEquals(9, listed(game).size)
        val stars = game.findViewById<LottieAnimationView>(R.id.starsAnimation)
        for (id in 0 until 9) {
            assertNull(stars.composition)
            dragHome(game, id)
            assertEquals(8 - id, listed(game).size)
            assertTrue("piece $id locked on the board", group(game, id).grouppedPieces.isEmpty())
        }
        val placed = children(game).filterIsInstance<PuzzlePiece>()
        assertEquals(9, placed.count { it.placed && it.left == it.xCoord && it.top == it.yCoord })
        // solved: the stars animation of the completion is loaded and started
        assertNotNull(stars.composition)
    }

    /** The picture is cut into N x N pieces filling the helper image, with matching tabs; dealt shuffled and turned. */
    @Test
    fun portraitPiecesMatchAndAreDealtShuffledTurnedAndPaged() {
        val n = 4
        val game = open(2, size = n, rotate = true)
        val helper = game.findViewById<ImageView>(R.id.helper_image)
        val groups = (0 until n * n).map { group(game, it) }
        val pieces = groups.map { it.grouppedPieces.single() }
        val w = pieces[0].widthWithoutOffset
        val h = pieces[0].heightWithoutOffset
        assertTrue(helper.width - n * w in 0 until n && helper.height - n * h in 0 until n)
        for (p in pieces) {
            assertEquals(p.row * n + p.col, p.idNo)
            val b = p.pieceBumps!!
            assertEquals(p.row == 0, b[0] == NO_BUMP)
            assertEquals(p.col == n - 1, b[1] == NO_BUMP)
            assertEquals(p.row == n - 1, b[2] == NO_BUMP)
            assertEquals(p.col == 0, b[3] == NO_BUMP)
            if (p.col < n - 1) assertEquals(setOf(MALE_BUMP, FEMALE_BUMP), setOf(b[1], pieces[p.idNo + 1].leftBump))
            if (p.row < n - 1) assertEquals(setOf(MALE_BUMP, FEMALE_BUMP), setOf(b[2], pieces[p.idNo + n].topBump))
            // the flat part of the piece sits on its cell of the helper image
            assertEquals(helper.left + p.col * w, p.xCoord + p.offsetXLeft)
            assertEquals(helper.top + p.row * h, p.yCoord + p.offsetYTop)
            val bitmap = (p.drawable as BitmapDrawable).bitmap
            assertEquals(w + w / 4 * listOf(b[1], b[3]).count { it == MALE_BUMP }, bitmap.width)
            assertEquals(h + h / 4 * listOf(b[0], b[2]).count { it == MALE_BUMP }, bitmap.height)
        }
        assertEquals(groups.toSet(), listed(game).toSet())
        assertNotEquals(groups, listed(game))
        assertTrue(groups.all { (it.rotation / 90).toInt() % 4 == it.groupRotation } && groups.any { it.groupRotation != 0 })

        val manager = pieceList(game).layoutManager as LinearLayoutManager
        assertEquals(0, manager.findFirstVisibleItemPosition())
        game.findViewById<View>(R.id.btnScrollDown).performClick()
        idle(2000)
        var first = manager.findFirstVisibleItemPosition()
        assertTrue(first > 0)
        // up pages back by the rows that were visible, which differ in size with each deal: every
        // press moves back, and a few reach the start
        while (first > 0) {
            game.findViewById<View>(R.id.btnScrollUp).performClick()
            idle(2000)
            assertTrue(manager.findFirstVisibleItemPosition() < first)
            first = manager.findFirstVisibleItemPosition()
        }
    }

    /** A drop over the pieces list or the menu is refused in either orientation; one on the board lands there. */
    @Test
    fun dropsLandOnlyOnTheBoard() {
        for (land in listOf(false, true)) {
            if (land) RuntimeEnvironment.setQualifiers("land")
            val game = open(if (land) 0 else 2)
            val b = board(game)
            // the pieces list, its scroll-down button and the menu
            val list = if (land) b.width - 45f to b.height / 2f else b.width / 2f to b.height - 45f
            val button = if (land) b.width - 45f to b.height - 24f else b.width - 24f to b.height - 45f
            val menu = if (land) 28f to b.height / 2f else b.width / 2f to 28f
            for ((x, y) in listOf(list, button, menu)) {
                drag(game, 4, x, y)
                assertTrue(group(game, 4) in listed(game))
                assertEquals(View.INVISIBLE, group(game, 4).visibility)
            }
            drag(game, 4, 150f, 150f)
            val g = group(game, 4)
            assertFalse(g in listed(game))
            assertEquals(8, listed(game).size)
            assertEquals(View.VISIBLE, g.visibility)
            assertEquals(150 - g.width / 2 to 150 - g.height / 2, margins(g))
            if (!land) {
                // right under piece 0, which waits hidden in the list, piece 3 stays apart
                val zero = group(game, 0)
                val p0 = zero.grouppedPieces[0]
                val three = group(game, 3)
                val p3 = three.grouppedPieces[0]
                drag(game, 3, zero.left + p0.offsetXLeft - p3.offsetXLeft + three.width / 2f,
                    zero.top + p0.pieceHeight - p0.offsetYBottom - p3.offsetYTop + three.height / 2f)
                assertSame(three, p3.parent)
                assertEquals(View.VISIBLE, three.visibility)
            }
        }
    }

    /** Groups follow the finger, snap to a matching neighbour and merge, and lock at home with a corner or placed neighbour. */
    @Test
    fun groupsMoveSnapMergeAndLockAtHome() {
        val game = open(2)
        dragHome(game, 4)
        val four = group(game, 4)
        assertTrue("no corner and no placed neighbour", four.canMove)
        val (x, y) = margins(four)
        move(four, 40, 30)
        assertEquals(x + 40 to y + 30, margins(four))

        // piece 5 is dropped apart, then moved so its left edge is 3 px from piece 4's right edge
        drag(game, 5, 160f, 330f)
        val five = group(game, 5)
        val p4 = four.grouppedPieces[0]
        val p5 = five.grouppedPieces[0]
        move(five, (four.left + p4.pieceWidth - p4.offsetXRight + 3) - (five.left + p5.offsetXLeft), four.top + p4.offsetYTop - five.top - p5.offsetYTop)
        assertSame(p4.parent, p5.parent)
        assertEquals(2, (p4.parent as PuzzleGroup).grouppedPieces.size)
        assertTrue(p4.connectedRight && p5.connectedLeft)
        assertEquals(p4.left + p4.pieceWidth - p4.offsetXRight, p5.left + p5.offsetXLeft)

        dragHome(game, 0, dx = 3, dy = -3)
        assertTrue("corner locks", group(game, 0).grouppedPieces.isEmpty() && pieceAt(game, 0).placed)
        dragHome(game, 3)
        assertTrue("placed neighbour above", pieceAt(game, 3).placed)
        moveHome(p4.parent as PuzzleGroup)
        assertTrue(p4.placed && p5.placed && !four.canMove)
    }

    /** A merge lines its pieces up from the leftmost column, whichever group's pieces come first. */
    @Test
    fun aMergeStartsItsPiecesAtTheLeftmostColumn() {
        val game = open(2)
        // piece 1, with a tab on its left, is dealt until it has one
        while (group(game, 1).grouppedPieces[0].leftBump != MALE_BUMP) {
            game.findViewById<View>(R.id.btnRestart).performClick()
            idle()
        }
        drag(game, 3, 120f, 330f)
        drag(game, 4, 250f, 330f)
        val three = group(game, 3)
        val p3 = three.grouppedPieces[0]
        val four = group(game, 4)
        val p4 = four.grouppedPieces[0]
        move(four, three.left + p3.pieceWidth - p3.offsetXRight - four.left - p4.offsetXLeft, three.top + p3.offsetYTop - four.top - p4.offsetYTop)
        assertSame(three, p4.parent)
        // piece 1 comes down onto piece 4 and takes pieces 3 and 4 into its group, after itself
        drag(game, 1, 250f, 150f)
        val one = group(game, 1)
        val p1 = one.grouppedPieces[0]
        move(one, three.left + p4.left + p4.offsetXLeft - one.left - p1.offsetXLeft,
            three.top + p4.top + p4.offsetYTop + 3 - one.top - p1.pieceHeight + p1.offsetYBottom)
        assertEquals(listOf(p1, p3, p4), one.grouppedPieces)
        assertFalse(p3.placed)
        // piece 3, in the leftmost column with no tab there, stands at the group's left edge
        assertEquals(0, margins(p3).first)
        assertEquals(p3.left + p3.pieceWidth - p3.offsetXRight, p4.left + p4.offsetXLeft)
    }

    private fun tap(g: PuzzleGroup) {
        touch(g, MotionEvent.ACTION_DOWN, 500f, 500f)
        touch(g, MotionEvent.ACTION_UP, 500f, 500f)
        idle(300)
    }

    /** With rotate on a tap turns a group, which locks only upright; a touch clears the full hint only; a stray group slides back. */
    @Test
    fun tapsTurnGroupsHintsCycleAndStrayGroupsSlideBack() {
        val game = open(2, rotate = true)
        drag(game, 0, 160f, 250f)
        val corner = group(game, 0)
        repeat((5 - corner.groupRotation) % 4) { tap(corner) }
        assertEquals(1, corner.groupRotation)
        moveHome(corner)
        assertTrue("a turned group does not lock", corner.canMove)
        for (turn in listOf(2, 3, 0)) {
            tap(corner)
            assertEquals(turn, corner.groupRotation)
        }
        assertFalse("upright at home it locks", corner.canMove)

        val hint = game.findViewById<View>(R.id.btn_show_image)
        val helper = game.findViewById<View>(R.id.helper_image)
        drag(game, 4, 230f, 300f)
        val g = group(game, 4)
        hint.performClick()
        assertEquals(View.VISIBLE, helper.visibility)
        move(g, 300, 0)
        assertEquals("a touch clears the full hint", View.INVISIBLE, helper.visibility)
        val inset = board(game).width - 48
        assertEquals(inset, g.virtLeft)
        g.updateVirtualBounds()
        assertEquals("pushed off the right edge, it slid back", inset, g.virtLeft)
        hint.performClick()
        hint.performClick()
        move(g, -30, 0)
        assertEquals("the half hint stays", View.VISIBLE, helper.visibility)
        hint.performClick()
        assertEquals(View.INVISIBLE, helper.visibility)
    }
}
