/*
 * Accepts drags of puzzle groups from the pieces list and places them on the board. A drop is
 * refused over the menu strip, at the left or top, or over the list strip, at the right or bottom;
 * landscape tests x and otherwise y is tested. An accepted drop reads a group index from the clip
 * data, centers that group on the drop point, posts a snap through GamePlayActivity and removes
 * the item from the adapter. Every drag's end clears the adapter's selection.
 */
package puzzle

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.view.DragEvent
import android.view.View
import android.widget.RelativeLayout
import app.pieces.PiecesListAdapter
import com.rallabex.animalgamesforkidspuzzles.R
import com.rallabex.puzzleapps.GamePlayActivity

internal class GamePlayDragListener(private val context: Context, private val allPuzzleGroups: ArrayList<PuzzleGroup>, private val piecesListAdapter: PiecesListAdapter, private val puzzleItem: Puzzle) : View.OnDragListener {
    @SuppressLint("LongLogTag")
    override fun onDrag(view: View, event: DragEvent): Boolean {
        when (event.action) {
            // Returning true here registers this view for the rest of the drag, including
            // ACTION_DROP and ACTION_DRAG_ENDED.
            DragEvent.ACTION_DRAG_STARTED -> {
                Log.d(TAG, "ACTION_DRAG_STARTED - view : $view")
                return true
            }
            DragEvent.ACTION_DRAG_ENTERED -> {
                Log.d(TAG, "ACTION_DRAG_ENTERED - view : $view")
                return false
            }
            DragEvent.ACTION_DRAG_LOCATION -> {
                Log.d(TAG, "ACTION_DRAG_LOCATION - view : $view")
            }
            DragEvent.ACTION_DRAG_EXITED -> {
                Log.d(TAG, "ACTION_DRAG_EXITED - view  : $view")
                return false
            }
            DragEvent.ACTION_DROP -> {
                Log.d(TAG, "View is dropped! on position x = " + event.x + " and y = " + event.y + " view width is " + view.width + " and list width is " + context.resources.getDimension(R.dimen.puzzle_items_list_size))
                // Landscape example: with a view 1920 px wide and a list size of 300 px, any x
                // from 1620 up is refused, as is any x within the menu size from the left.
                // Returning false marks the drop as not taken.
                if (puzzleItem.orientation == Puzzle.Orientation.LANDSCAPE) {
                    // if drop in list
                    if (event.x >= view.width - context.resources.getDimension(R.dimen.puzzle_items_list_size)) {
                        return false
                    }
                    if (event.x <= context.resources.getDimension(R.dimen.menu_layout_size)) {
                        // if drop in menu
                        return false
                    }
                } else {
                    // if drop in list
                    if (event.y >= view.height - context.resources.getDimension(R.dimen.puzzle_items_list_size)) {
                        return false
                    }
                    if (event.y <= context.resources.getDimension(R.dimen.menu_layout_size)) {
                        // if drop in menu
                        return false
                    }
                }
                // The first clip item's text must be a decimal index into allPuzzleGroups. Other
                // text throws when parsed, and an index out of range throws on lookup.
                val position = event.clipData.getItemAt(0).text.toString().toInt()
                Log.d(TAG, "position $position")
                val puzzleGroup = allPuzzleGroups[position]
                val imageParams = puzzleGroup.layoutParams as? RelativeLayout.LayoutParams
                // Centers the group on the drop point: a drop at x 500 with a group 200 wide gives
                // a left margin of 400.
                imageParams?.leftMargin = (event.x - puzzleGroup.width / 2).toInt()
                imageParams?.topMargin = (event.y - puzzleGroup.height / 2).toInt()
                imageParams?.bottomMargin = -1000
                imageParams?.rightMargin = -1000

                // force the group to be drawn
                puzzleGroup.visibility = View.VISIBLE
                puzzleGroup.layoutParams = imageParams
                puzzleGroup.bringToFront()
                puzzleGroup.updateVirtualBounds()
                Log.d(TAG, "Left margin " + imageParams?.leftMargin + " top margin->" + imageParams?.topMargin)
                // Deferred until this callback returns, so snapGroup reads the updated layout
                // params.
                puzzleGroup.post { repositionGroup(this, puzzleGroup) }
                piecesListAdapter.removeSelectedItem()
                return true
            }
            DragEvent.ACTION_DRAG_ENDED -> {
                // ENDED arrives after every drag, dropped or not. The selected row is redrawn, and
                // -1 marks that nothing is selected.
                piecesListAdapter.notifyItemChanged(piecesListAdapter.selectedPosition)
                piecesListAdapter.selectedPosition = -1
                return true
            }
            else -> {
                Log.e(TAG, "Unknown action type received by GameplayLayoutDragListener.")
            }
        }
        return false
    }

    companion object {
        private const val TAG = "GamePlayLayoutDragListener"

        private fun repositionGroup(
            dragListener: GamePlayDragListener,
            puzzleGroup: PuzzleGroup
        ) {
            // Runs as the posted task. Nothing snaps when the context is not a GamePlayActivity,
            // and the tolerance is converted from dp to pixels first.
            val activity = dragListener.context as? GamePlayActivity
            if (activity != null) {
                val snapTolerance = AppUtils.dpToPx(SettingsFragment.snapToleranceDp).toDouble()
                activity.snapGroup(
                    puzzleGroup,
                    snapTolerance,
                    puzzleGroup.layoutParams as RelativeLayout.LayoutParams
                )
            }
        }
    }

}
