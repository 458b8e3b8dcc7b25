/*
 * Holds a set of puzzle pieces as child views that move, rotate and snap as one unit inside a
 * parent layout. The overridden addView, removeView and removeAllViews keep the grouppedPieces
 * list in step with the children. The group is placed by the leftMargin and topMargin of its
 * RelativeLayout.LayoutParams, which both mergeWith and correctPosition edit. The virtual bounds
 * hold the box the group covers on screen once quarter-turn rotation is applied. rotateGroup
 * refreshes them through updateVirtualBounds, and correctPosition reads them to animate a group
 * that has strayed past a parent edge back into reach.
 */
package puzzle

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.rallabex.animalgamesforkidspuzzles.R

/**
 * A child that is not a PuzzlePiece cannot be held here, because addView casts every child to that
 * type.
 */
class PuzzleGroup//----------------------------------------------------------------------------
// Constructors
//----------------------------------------------------------------------------
(context: Context,
 val groupID: Int) : RelativeLayout(context)
{
    // Only the overridden addView appends to this list, so a piece must be added through it for
    // mergeWith, hasAdjacentPiece and setPieceGroupConnections to see it.
    val grouppedPieces: ArrayList<PuzzlePiece>

    // The base grab margin in dp; correctPosition converts it to pixels with AppUtils.dpToPx
    // before comparing it with view bounds.
    private val touchTargetDp = 48

    // Counts quarter turns clockwise, from 0 to 3. rotateGroup advances it modulo 4, and the
    // values 1 and 3 mean width and height are swapped on screen.
    var groupRotation = 0

    // The virtual bounds differ from the View's own left, top, right, bottom, width and height
    // only when groupRotation is odd, because the rotation property does not change layout bounds;
    // every setter logs both values.
    var virtTop:Int = 0
        set(value){
            field = value
            Log.d(LOG_TAG, "setVirtTop: " + virtTop +" realTop:  "+ top)
        }
    // virtBottom and virtRight are not set in init, so they read 0 until updateVirtualBounds or a
    // correctPosition end callback assigns them.
    var virtBottom:Int = 0
        set(value) {
            field = value
            Log.d(LOG_TAG, "setVirtBottom: " + virtBottom +" real bottom : "+ bottom )
        }
    var virtLeft:Int = 0
        set(value) {
            field = value
            Log.d(LOG_TAG, "setVirtLeft: virtLeft: " + virtLeft +" real left : "+ left)
        }
    var virtRight:Int = 0
        set(value) {
            field = value
            Log.d(LOG_TAG, "setVirtRigth: " + virtRight +" real right : "+ right)
        }
    var virtHeight:Int = 0
        set(value) {
            field = value
            Log.d(LOG_TAG, "setVirtHeight: " + virtHeight +" real pieceHeight : "+ height)
        }
    var virtWidth:Int = 0
        set(value) {
            field = value
            Log.d(LOG_TAG, "setVirtWidth: " + virtWidth +" real pieceWidth : "+ width)
        }

    // Gives the distance from the parent edge named by offScreen that the group's far edge must
    // reach to stay grabbable. That distance is the touch target, plus the menu or item list
    // dimension when that bar lies on this side in the given orientation. For example, PORTRAIT
    // with BOTTOM gives touchTargetSizePx plus puzzle_items_list_size, LANDSCAPE with BOTTOM gives
    // touchTargetSizePx alone, and a null orientation always gives touchTargetSizePx alone.
    private fun getEdgeInset(puzzleOrientation: Puzzle.Orientation?, touchTargetSizePx: Int, offScreen: Side): Int {
        // Only the branches that do not return assign edgeOffset, so it is always set when the
        // final sum is reached.
        val edgeOffset:Int
        when(offScreen) {
            Side.TOP -> when(puzzleOrientation) {
                Puzzle.Orientation.LANDSCAPE -> return touchTargetSizePx
                Puzzle.Orientation.PORTRAIT -> edgeOffset = context.resources.getDimension(R.dimen.menu_layout_size).toInt()
                else -> return touchTargetSizePx
            }
            Side.RIGHT -> when(puzzleOrientation) {
                Puzzle.Orientation.LANDSCAPE -> edgeOffset = context.resources.getDimension(R.dimen.puzzle_items_list_size).toInt()
                Puzzle.Orientation.PORTRAIT -> return touchTargetSizePx
                else -> return touchTargetSizePx
            }
            Side.BOTTOM -> when(puzzleOrientation) {
                Puzzle.Orientation.LANDSCAPE -> return touchTargetSizePx
                Puzzle.Orientation.PORTRAIT -> edgeOffset = context.resources.getDimension(R.dimen.puzzle_items_list_size).toInt()
                else -> return touchTargetSizePx
            }
            Side.LEFT -> when(puzzleOrientation) {
                Puzzle.Orientation.LANDSCAPE -> edgeOffset = context.resources.getDimension(R.dimen.menu_layout_size).toInt()
                Puzzle.Orientation.PORTRAIT -> return touchTargetSizePx
                else -> return touchTargetSizePx
            }
            else ->  return touchTargetSizePx
        }
        return touchTargetSizePx + edgeOffset
    }

    // Names the parent edge that getEdgeInset measures from.
    enum class Side {
        LEFT,
        RIGHT,
        TOP,
        BOTTOM
    }

    //----------------------------------------------------------------------------
    // Private methods
    //----------------------------------------------------------------------------
    private fun setPieceGroupConnections(puzzlePiece: PuzzlePiece) {
        // Sets a side flag of puzzlePiece when another member occupies the neighbouring grid cell,
        // where the top neighbour is row minus 1 and the right neighbour is col plus 1. Flags are
        // only ever set to true here, never cleared. The piece never matches itself, because each
        // test needs a row or column difference of one.
        for (n in grouppedPieces) {
            if (n.col == puzzlePiece.col && n.row == puzzlePiece.row - 1)
                puzzlePiece.connectedTop = true
            if (n.col == puzzlePiece.col + 1 && n.row == puzzlePiece.row)
                puzzlePiece.connectedRight = true
            if (n.col == puzzlePiece.col && n.row == puzzlePiece.row + 1)
                puzzlePiece.connectedBottom = true
            if (n.col == puzzlePiece.col - 1 && n.row == puzzlePiece.row)
                puzzlePiece.connectedLeft = true
        }
    }

    //----------------------------------------------------------------------------
    // Puzzle group methods
    //----------------------------------------------------------------------------
    override fun addView(child: View) {
        // super.addView runs first, so a child that is not a PuzzlePiece is already attached when
        // the cast throws ClassCastException.
        super.addView(child)
        grouppedPieces.add(child as PuzzlePiece)
    }

    init {
        ViewConfiguration.get(this.context)
        // At construction the view has not been laid out, so height, width, left and top all read
        // 0 here; updateVirtualBounds must run after layout to get real values.
        grouppedPieces = ArrayList()
        virtHeight= this.height
        virtWidth = this.width
        virtLeft = this.left
        virtTop= this.top
    }

    // A quarter turn about the centre swaps width and height around the same centre point. Take
    // left 100, top 200, width 300 and height 100 at rotation 1. That gives virtLeft 200, virtTop
    // 100, virtRight 300, virtBottom 400, virtWidth 100 and virtHeight 300, and the centre stays
    // at 250, 250.
    fun updateVirtualBounds(){
        if(this.groupRotation==1 || this.groupRotation==3){
            this.virtLeft = this.left +(this.width - this.height)/2
            this.virtTop =  this.top + (this.height - this.width)/2
            this.virtBottom= this.bottom +(this.width - this.height)/2
            this.virtRight= this.right +(this.height - this.width)/2
            this.virtHeight = this.width
            this.virtWidth = this.height
        }else{
            this.virtLeft = this.left
            this.virtTop =  this.top
            this.virtBottom= this.bottom
            this.virtRight= this.right
            this.virtHeight = this.height
            this.virtWidth = this.width
        }
    }

    fun hasAdjacentPiece(allPuzzlePieces: ArrayList<PuzzlePiece>): Boolean {
        // The stored size must be an Int, or the cast throws; a missing preference falls back to
        // pieceModeThree.
        val puzzleSize = PreferenceStore.getPreference(context, PreferenceStore.settingsFileName, PreferenceStore.puzzleSizeKey, SettingsFragment.pieceModeThree) as Int
        // Holding any corner cell of the puzzleSize by puzzleSize grid counts as adjacent, even
        // with nothing placed; an empty group returns false.
        for (n in grouppedPieces) {
            if (n.col == 0 && n.row == 0
                    || n.col == 0 && n.row == puzzleSize - 1
                    || n.col == puzzleSize - 1 && n.row == puzzleSize - 1
                    || n.col == puzzleSize - 1 && n.row == 0)
                return true
        }
        // Otherwise the group is adjacent when some placed piece has an idNo that differs from a
        // member's idNo by 1 or by puzzleSize. For example, with size 3 and member idNo 4, placed
        // pieces 3, 5, 1 or 7 match.
        for (n1 in grouppedPieces)
            for (n2 in allPuzzlePieces)
                if (n2.placed && (n2.idNo == n1.idNo - 1 || n2.idNo == n1.idNo + 1 || n2.idNo == n1.idNo - puzzleSize || n2.idNo == n1.idNo + puzzleSize))
                    return true
        return false
    }

    // The group's origin becomes the smaller left and top of the two groups, and every piece's
    // margins are then rebuilt from its row and column. puzzleGroup is left with no children.
    fun mergeWith(puzzleGroup: PuzzleGroup) {
        val groupParams = this.layoutParams as LayoutParams
        groupParams.leftMargin = Math.min(this.left, puzzleGroup.left)
        groupParams.topMargin = Math.min(this.top, puzzleGroup.top)
        this.layoutParams = groupParams
        // The pieces are copied first because the overridden removeAllViews clears
        // puzzleGroup.grouppedPieces, which would otherwise empty the list before the loop ran.
        val puzzlePieces = ArrayList<PuzzlePiece>()
        for (n in puzzleGroup.grouppedPieces)
            puzzlePieces.add(n)
        // A View can have only one parent, so the pieces must be detached from puzzleGroup before
        // addView, or addView throws IllegalStateException.
        puzzleGroup.removeAllViews()
        for (n in puzzlePieces)
            this.addView(n)
        // Both minimums start from the stored puzzle size, so the first row and column below that
        // value replace them.
        var minRow = PreferenceStore.getPreference(context,
                PreferenceStore.settingsFileName,
                PreferenceStore.puzzleSizeKey,
                SettingsFragment.defaultPieceMode) as Int
        var minColumn = PreferenceStore.getPreference(context, PreferenceStore.settingsFileName, PreferenceStore.puzzleSizeKey, SettingsFragment.defaultPieceMode) as Int
        var xOffset = 0
        var yOffset = 0
        for (n in grouppedPieces) {
            // Using <= lets a later piece in the same leftmost column overwrite xOffset; a new
            // leftmost column starts again from 0. yOffset works the same way for rows.
            if (n.col <= minColumn) {
                if (n.col < minColumn) xOffset = 0
                minColumn = n.col
                // Only a leftmost piece with a male left bump sets xOffset, to the width its bump
                // sticks out.
                if (n.leftBump === PuzzlePiece.BumpType.MALE_BUMP)
                    xOffset = n.offsetXLeft
            }
            if (n.row <= minRow) {
                if (n.row < minRow) yOffset = 0
                minRow = n.row
                if (n.topBump === PuzzlePiece.BumpType.MALE_BUMP)
                    yOffset = n.offsetYTop
            }
        }
        // Leftmost pieces with a male bump sit at margin 0, since the bump is their outer edge,
        // and the rest of that column is shifted by xOffset so the bodies line up. Take minColumn
        // 2, xOffset 20, and a piece at col 4 with widthWithoutOffset 100 and offsetXLeft 20: its
        // leftMargin is 20 + 2·100 − 20 = 200.
        for (n in grouppedPieces) {
            val pieceParams = n.layoutParams as LayoutParams
            if (n.col == minColumn) {
                if (n.leftBump === PuzzlePiece.BumpType.MALE_BUMP)
                    pieceParams.leftMargin = 0
                else
                    pieceParams.leftMargin = xOffset
            } else
                pieceParams.leftMargin = xOffset + (n.col - minColumn) * n.widthWithoutOffset - n.offsetXLeft
            if (n.row == minRow) {
                if (n.topBump === PuzzlePiece.BumpType.MALE_BUMP)
                    pieceParams.topMargin = 0
                else
                    pieceParams.topMargin = yOffset
            } else
                pieceParams.topMargin = yOffset + (n.row - minRow) * n.heightWithoutOffset - n.offsetYTop
            n.layoutParams = pieceParams
            // This runs for every piece, not just the incoming ones, because members of both
            // groups can gain new neighbours across the join.
            setPieceGroupConnections(n)
        }
    }

    // The four edge tests all use the virtual bounds as they stand at the call, so
    // updateVirtualBounds must have run for the current position. Each failing test animates one
    // margin over 400 ms, and that animator's end callback writes the corrected virtual bounds. If
    // the parent is not a ViewGroup or the layout params are not RelativeLayout.LayoutParams, the
    // exception is recorded and nothing moves.
    fun correctPosition(puzzleOrientation: Puzzle.Orientation) {
        try {
            val parentWidth = (parent as ViewGroup).width
            val parentHeight = (parent as ViewGroup).height
            val touchTargetSizePx = AppUtils.dpToPx(this.touchTargetDp)
            val deviceDensity = context.resources.displayMetrics.density
            val layoutParams = this.layoutParams as LayoutParams
            Log.d("PUZZLE_GROUP", "-----------------------------------CORRECTION TEST-----------------------------")

            Log.d("PUZZLE_GROUP", "vitrual top " + virtTop)
            Log.d("PUZZLE_GROUP", "real top " + top)
            Log.d("PUZZLE_GROUP", "parentHeight " + parentHeight)
            Log.d("PUZZLE_GROUP", "touchTargetSizePx " + touchTargetSizePx)

            // Take parentHeight 1000 and an inset of 150 with virtTop 900, which is past 850. That
            // gives dY = −50, so topMargin animates up by 50 and virtTop ends at 850.
            if (virtTop > parentHeight - getEdgeInset(puzzleOrientation, touchTargetSizePx, Side.BOTTOM)) {
                val dY = parentHeight - getEdgeInset(puzzleOrientation, touchTargetSizePx, Side.BOTTOM) - virtTop
                Log.d(LOG_TAG, "correctViewPosition: dy" + dY + " touchTargetSizePx " + touchTargetSizePx)
                // Reassigning layoutParams on each frame requests a new layout, which is what
                // makes the animated margin visible.
                val animator = ValueAnimator.ofInt(layoutParams.topMargin, layoutParams.topMargin + dY)
                animator.duration = 400L
                animator.addUpdateListener { animation ->
                    layoutParams.topMargin = animation.animatedValue as Int
                    this@PuzzleGroup.layoutParams = layoutParams
                }
                animator.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        // The bounds are set from the target position rather than read back from
                        // the view, whose left and top may not be updated until the next layout
                        // pass.
                        virtTop = parentHeight - getEdgeInset(puzzleOrientation, touchTargetSizePx, Side.BOTTOM)
                        virtBottom = virtTop + virtHeight
                        Log.d("PUZZLE_GROUP", "-----------------------------------CORRECTION BOTTOM COMPLETE-----------------------------")
                    }
                })
                animator.start()
            }
            // The whole group lies above the top inset, so it slides down until its bottom edge
            // sits at that inset.
            if (virtBottom < getEdgeInset(puzzleOrientation, touchTargetSizePx, Side.TOP)) {
                val dY = getEdgeInset(puzzleOrientation, touchTargetSizePx, Side.TOP) - virtBottom
                Log.d(LOG_TAG, "correctViewPosition: dy" + dY + " touchTargetSizePx " + touchTargetSizePx)
                val animator = ValueAnimator.ofInt(layoutParams.topMargin, layoutParams.topMargin + dY)
                animator.duration = 400L
                animator.addUpdateListener { animation ->
                    layoutParams.topMargin = animation.animatedValue as Int
                    this@PuzzleGroup.layoutParams = layoutParams
                }
                animator.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        virtBottom = getEdgeInset(puzzleOrientation, touchTargetSizePx, Side.TOP)
                        virtTop = virtBottom - virtHeight
                        Log.d("PUZZLE_GROUP", "-----------------------------------CORRECTION TOP COMPLETE-----------------------------")
                    }
                })
                animator.start()
            }
            // The group's right edge is left of the left inset, so it slides right until that edge
            // sits at the inset.
            if (virtRight < getEdgeInset(puzzleOrientation, touchTargetSizePx, Side.LEFT)) {
                val dX = getEdgeInset(puzzleOrientation, touchTargetSizePx, Side.LEFT) - virtRight
                Log.d(LOG_TAG, "correctViewPosition: dx" + dX + " touchTargetSizePx " + touchTargetSizePx)
                val animator = ValueAnimator.ofInt(layoutParams.leftMargin, layoutParams.leftMargin + dX)
                animator.duration = 400L
                animator.addUpdateListener { animation ->
                    layoutParams.leftMargin = animation.animatedValue as Int
                    this@PuzzleGroup.layoutParams = layoutParams
                }
                animator.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        virtRight = getEdgeInset(puzzleOrientation, touchTargetSizePx, Side.LEFT)
                        virtLeft = virtRight - virtWidth
                        Log.d("PUZZLE_GROUP", "-----------------------------------CORRECTION LEFT COMPLETE-----------------------------")
                    }
                })
                animator.start()
            }
            // The group's left edge is past the right inset, so it slides left until that edge
            // sits at the inset.
            if (virtLeft > parentWidth - getEdgeInset(puzzleOrientation, touchTargetSizePx, Side.RIGHT)) {
                val dX = parentWidth - getEdgeInset(puzzleOrientation, touchTargetSizePx, Side.RIGHT) - virtLeft
                Log.d(LOG_TAG, "correctViewPosition: dx" + dX + " touchTargetSizePx " + touchTargetSizePx)
                val animator = ValueAnimator.ofInt(layoutParams.leftMargin, layoutParams.leftMargin + dX)
                animator.duration = 400L
                animator.addUpdateListener { animation ->
                    layoutParams.leftMargin = animation.animatedValue as Int
                    this@PuzzleGroup.layoutParams = layoutParams
                }
                animator.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        virtLeft = parentWidth - getEdgeInset(puzzleOrientation, touchTargetSizePx, Side.RIGHT)
                        virtRight = virtLeft + virtWidth
                        Log.d("PUZZLE_GROUP", "-----------------------------------CORRECTION RIGHT COMPLETE-----------------------------")
                    }
                })
                animator.start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    fun rotateGroup() {
        // Rotation angles grow to 360 before groupRotation wraps to 0, and the next turn then
        // animates from 0 to 90, which looks the same on screen.
        val animator = ObjectAnimator.ofFloat(this,"rotation", 90F * this.groupRotation, 90F * (this.groupRotation+1))
        animator.duration = 200
        animator.start()
        Log.d("PUZZLE_GROUP", "-----------------------------------ROTATION COMPLETE-----------------------------")



        // The count and the virtual bounds update at once, without waiting for the 200 ms
        // animation, because they depend on the layout bounds and not on the rotation property.
        this.groupRotation = (this.groupRotation +1 ) % 4
        updateVirtualBounds()

        Log.d(LOG_TAG, "this.getRotation() + " + this.rotation + " rotate no "+this.groupRotation +" this.getVirtLeft() "+virtLeft + " this.getVirtTop() " + this.virtTop +" this.getVirtHeight() "+this.virtHeight+"this.getVirtWidth() "+this.virtWidth)
    }

    var canMove:Boolean = true

    override fun removeAllViews() {
        super.removeAllViews()
        // The list is cleared together with the children so that mergeWith sees an emptied source
        // group.
        grouppedPieces.clear()
    }

    override fun removeView(view: View) {
        super.removeView(view)
        // The view is removed from the list by equality; a view that is not in it leaves the list
        // unchanged.
        grouppedPieces.remove(view)
    }

    companion object GroupCompanion {
        //----------------------------------------------------------------------------
        // Constants
        //----------------------------------------------------------------------------
        private const val LOG_TAG = "PUZZLE_GROUP"
    }
}
