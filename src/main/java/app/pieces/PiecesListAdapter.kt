/*
 * A RecyclerView adapter that shows one thumbnail per puzzle group, using the first piece's
 * bitmap. It sizes each thumbnail from that piece's bump types and the group's rotation, and
 * starts a platform drag-and-drop when a finger moves on a thumbnail. The touch handler records
 * the touched row in selectedPosition. Binding then shows that row with the piece's border bitmap,
 * and removeSelectedItem deletes that row from the list the caller passed in. The touch handler
 * assumes the context is a GamePlayActivity.
 */
package app.pieces

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.DragShadowBuilder
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.RequiresApi
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.rallabex.animalgamesforkidspuzzles.R
import com.rallabex.puzzleapps.GamePlayActivity
import puzzle.AppUtils
import puzzle.Puzzle
import puzzle.PuzzleGroup
import puzzle.PuzzlePiece

@Suppress("SameParameterValue")
internal class PiecesListAdapter(private val context: Context, private val puzzleGroupsArrayList: ArrayList<PuzzleGroup>, private val shadowView: ImageView) : RecyclerView.Adapter<PiecesListAdapter.PieceViewHolder>() {

    private val listener: Listener? = null
    /**
     * Holds the last row the touch handler started a drag from; -1 means none. It is read when
     * binding and when removing.
     */
    var selectedPosition: Int = -1

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(pieceViewHolder: PieceViewHolder, position: Int) {
        try {
            pieceViewHolder.imageView.tag = "pieceImage"
            val scale = context.resources.displayMetrics.density
            val groupRotation = puzzleGroupsArrayList[position].groupRotation
            Log.d("On Bind ViewHolder", "position -> $position  groupRotation -> $groupRotation    pieceViewHolder used $pieceViewHolder")
            // Works in dp: getDimension returns pixels, so each value is divided by density first.
            // For example, a 90dp list size and a 3dp margin give (90 - 2*3) * 4 / 6 = 56, using
            // integer division.
            val smallPieceDefaultWidth = (context.resources.run { getDimension(R.dimen.puzzle_items_list_size) / scale }.toInt() - 2 * (context.resources.run { getDimension(R.dimen.puzzle_item_in_list_margin) / scale }.toInt())) * 4 / 6
            // Keeps the grid's aspect ratio. If gridSizeSmall were 3 and gridSizeLarge 4, a width
            // of 56 would give a height of 42.
            val smallPieceDefaultHeight = Puzzle.gridSizeSmall * smallPieceDefaultWidth / Puzzle.gridSizeLarge
            val piece = puzzleGroupsArrayList[position].grouppedPieces[0]
            // Each protruding tab gets a quarter of the body size, so a 56dp body allows 14dp per
            // tab.
            val tabMaxWidth = smallPieceDefaultWidth / 4
            val tabMaxHeight = smallPieceDefaultHeight / 4
            val drawable = piece.drawable
            // The cast assumes a BitmapDrawable; any other drawable throws and lands in the catch
            // below.
            var image = (drawable as BitmapDrawable).bitmap

            // The selected row shows the piece's border bitmap instead of its plain one.
            if (selectedPosition ==position){
                image = puzzleGroupsArrayList[pieceViewHolder.adapterPosition].grouppedPieces[0].borderPuzzleBitmap
            }

            // groupRotation counts quarter turns, so 1 rotates by 90 degrees and 2 by 180.
            if (groupRotation != 0) {
                pieceViewHolder.imageView.setImageBitmap(AppUtils.rotateBitmap(image, 90 * groupRotation.toFloat()))
            } else {
                pieceViewHolder.imageView.setImageBitmap(image)
            }

            // Upright or upside down, left and right bumps drive the width and top and bottom
            // bumps drive the height. The three tests on each axis exclude one another, so exactly
            // one width and one height are set. For example, with left male, right not, 56 and 14
            // at density 2, the width is (56+14)*2 = 140px.
            if (groupRotation == 0 || groupRotation == 2) {

                if (piece.leftBump == PuzzlePiece.BumpType.MALE_BUMP && piece.rightBump == PuzzlePiece.BumpType.MALE_BUMP) {
                    pieceViewHolder.imageView.layoutParams.width = ((smallPieceDefaultWidth + 2 * tabMaxWidth) * scale).toInt()
                }

                if (piece.leftBump == PuzzlePiece.BumpType.MALE_BUMP && piece.rightBump != PuzzlePiece.BumpType.MALE_BUMP || piece.leftBump != PuzzlePiece.BumpType.MALE_BUMP && piece.rightBump == PuzzlePiece.BumpType.MALE_BUMP) {
                    pieceViewHolder.imageView.layoutParams.width = ((smallPieceDefaultWidth + tabMaxWidth) * scale).toInt()
                }

                if (piece.leftBump != PuzzlePiece.BumpType.MALE_BUMP && piece.rightBump != PuzzlePiece.BumpType.MALE_BUMP) {
                    pieceViewHolder.imageView.layoutParams.width = (smallPieceDefaultWidth * scale).toInt()
                }

                if (piece.topBump == PuzzlePiece.BumpType.MALE_BUMP && piece.bottomBump == PuzzlePiece.BumpType.MALE_BUMP) {
                    pieceViewHolder.imageView.layoutParams.height = ((smallPieceDefaultHeight + 2 * tabMaxHeight) * scale).toInt()
                }

                if (piece.topBump == PuzzlePiece.BumpType.MALE_BUMP && piece.bottomBump != PuzzlePiece.BumpType.MALE_BUMP || piece.topBump != PuzzlePiece.BumpType.MALE_BUMP && piece.bottomBump == PuzzlePiece.BumpType.MALE_BUMP) {
                    pieceViewHolder.imageView.layoutParams.height = ((smallPieceDefaultHeight + tabMaxHeight) * scale).toInt()
                }

                if (piece.topBump != PuzzlePiece.BumpType.MALE_BUMP && piece.bottomBump != PuzzlePiece.BumpType.MALE_BUMP) {
                    pieceViewHolder.imageView.layoutParams.height = (smallPieceDefaultHeight * scale).toInt()
                }
            } else {

                // For any other rotation the piece lies sideways, so the axes swap: left and right
                // bumps set the height and top and bottom bumps set the width.
                if (piece.leftBump == PuzzlePiece.BumpType.MALE_BUMP && piece.rightBump == PuzzlePiece.BumpType.MALE_BUMP) {
                    pieceViewHolder.imageView.layoutParams.height = ((smallPieceDefaultWidth + 2 * tabMaxWidth) * scale).toInt()
                }

                if (piece.leftBump == PuzzlePiece.BumpType.MALE_BUMP && piece.rightBump != PuzzlePiece.BumpType.MALE_BUMP || piece.leftBump != PuzzlePiece.BumpType.MALE_BUMP && piece.rightBump == PuzzlePiece.BumpType.MALE_BUMP) {
                    pieceViewHolder.imageView.layoutParams.height = ((smallPieceDefaultWidth + tabMaxWidth) * scale).toInt()
                }

                if (piece.leftBump != PuzzlePiece.BumpType.MALE_BUMP && piece.rightBump != PuzzlePiece.BumpType.MALE_BUMP) {
                    pieceViewHolder.imageView.layoutParams.height = (smallPieceDefaultWidth * scale).toInt()
                }

                if (piece.topBump == PuzzlePiece.BumpType.MALE_BUMP && piece.bottomBump == PuzzlePiece.BumpType.MALE_BUMP) {
                    pieceViewHolder.imageView.layoutParams.width = ((smallPieceDefaultHeight + 2 * tabMaxHeight) * scale).toInt()
                }

                if (piece.topBump == PuzzlePiece.BumpType.MALE_BUMP && piece.bottomBump != PuzzlePiece.BumpType.MALE_BUMP || piece.topBump != PuzzlePiece.BumpType.MALE_BUMP && piece.bottomBump == PuzzlePiece.BumpType.MALE_BUMP) {
                    pieceViewHolder.imageView.layoutParams.width = ((smallPieceDefaultHeight + tabMaxHeight) * scale).toInt()
                }

                if (piece.topBump != PuzzlePiece.BumpType.MALE_BUMP && piece.bottomBump != PuzzlePiece.BumpType.MALE_BUMP) {
                    pieceViewHolder.imageView.layoutParams.width = (smallPieceDefaultHeight * scale).toInt()
                }
            }


        } catch (e: Exception) {
           // Any failure while binding is printed and reported to Crashlytics with the position
           // and, when the context is a GamePlayActivity, the puzzle name. The row keeps whatever
           // image and size it had before.
           var puzzle:Puzzle? = null
            if(context is GamePlayActivity){
                puzzle = context.puzzleItem
            }
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(Exception("PiecesListAdapter position->$position  puzzle-> +${puzzle?.name}", e))
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): PieceViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.piece_item, viewGroup, false)
        return PieceViewHolder(view)
    }

     /**
      * Does nothing unless selectedPosition is a valid index. selectedPosition is not reset, so
      * afterwards it points at the group that slid into that slot.
      */
     fun removeSelectedItem() {
        val size = puzzleGroupsArrayList.size
        val selected = selectedPosition
        if (selected in 0 until size) {
            puzzleGroupsArrayList.removeAt(selectedPosition)
            notifyItemRemoved(selectedPosition)
            // Rebinds the rows that shifted up. With 5 groups and index 1 removed, 4 remain, so
            // rows 1 to 3 are refreshed (count 3).
            notifyItemRangeChanged(selectedPosition, puzzleGroupsArrayList.size - selectedPosition)
        }
    }

    override fun getItemCount(): Int {
        return puzzleGroupsArrayList.size
    }


    interface Listener

    @SuppressLint("ClickableViewAccessibility")
    inner class PieceViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

        val imageView: ImageView = view.findViewById(R.id.pieceImage)

        init {
            view.setOnClickListener(this)
            // Touches go to handleTouch with both the adapter and this holder, so it can update
            // shared selection and drag state.
            imageView.setOnTouchListener { v, event -> handleTouch(this@PiecesListAdapter, this@PieceViewHolder, v, event) }
        }

        override fun onClick(view: View) {

            val position = adapterPosition

            listener?.run {

            }
        }

        /**
         * Only ACTION_MOVE starts a drag: it hides the helper image, records the row, builds the
         * clip data and shadow, then starts the drag. The return value consumes the touch only
         * while the settings button is unchecked. The cast on the last line sits outside the try,
         * so it throws if the context is not a GamePlayActivity.
         */
        private fun handleTouch(adapter: PiecesListAdapter, holder: PieceViewHolder, view: View, event: MotionEvent?): Boolean {
            if (event?.action == MotionEvent.ACTION_MOVE) {

                try {
                    Log.d(TAG, "Action move")
                    if(adapter.context is GamePlayActivity){
                        adapter.context.hideHelperImage()
                    }
                    // adapterPosition is -1 (NO_POSITION) while the holder is not bound to a
                    // current item, which the following checks skip.
                    adapter.selectedPosition = holder.adapterPosition

                    if (adapter.selectedPosition != -1) {
                        val size = adapter.puzzleGroupsArrayList.size
                        val selected = adapter.selectedPosition
                        if (selected in 0 until size) {

                            // The drop target receives the group's ID as plain text under the
                            // label groupID.
                            val data = ClipData.newPlainText("groupID", adapter.puzzleGroupsArrayList[selected].groupID.toString())
                            // A group with no pieces gets no drag.
                            if (adapter.puzzleGroupsArrayList[selected].grouppedPieces.size > 0) {
                                val drawable = adapter.puzzleGroupsArrayList[selected].grouppedPieces[0].drawable
                                val image = (drawable as BitmapDrawable).bitmap
                                val groupRotation = adapter.puzzleGroupsArrayList[selected].groupRotation
                                // One shared shadowView is reused for every drag. It is loaded
                                // with the first piece rotated the same way as the thumbnail.
                                adapter.shadowView.setImageBitmap(AppUtils.rotateBitmap(image, (90 * groupRotation).toFloat()))

                                val shadowBuilder = DragShadowBuilder(adapter.shadowView)

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    // Posting runs the drag start from the view's message queue
                                    // after this touch callback returns.
                                    holder.imageView.post { startDragAndDrop(holder, data, shadowBuilder, view) }
                                } else {
                                    holder.imageView.post { startLegacyDrag(holder, data, shadowBuilder, view) }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }

            return !(adapter.context as GamePlayActivity).settingsButton.isChecked
        }

        @RequiresApi(api = Build.VERSION_CODES.N)
        private fun startDragAndDrop(holder: PieceViewHolder, data: ClipData, shadowBuilder: DragShadowBuilder, view: View) {
            // The touched view is passed as local state, so drag listeners can read it through
            // getLocalState; 0 means no drag flags.
            holder.imageView.startDragAndDrop(data, shadowBuilder, view, 0)
        }

        @Suppress("DEPRECATION")
        private fun startLegacyDrag(holder: PieceViewHolder, data: ClipData, shadowBuilder: DragShadowBuilder, view: View) {
            // The pre-Nougat form of the same call, with the same arguments.
            holder.imageView.startDrag(data, shadowBuilder, view, 0)
        }
    }

    companion object {

        /**
         * Log tag used by the touch handler.
         */
        private const val TAG = "PiecesListAdapter"
    }
}
