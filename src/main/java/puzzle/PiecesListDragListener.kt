package puzzle

import android.util.Log
import android.view.DragEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.pieces.PiecesListAdapter

// A custom OnDragListener for the pieces list drag and drop operations
class PiecesListDragListener : View.OnDragListener {

    companion object

    private var dropped = false

    /**
     * The view must be a RecyclerView whose adapter is a PiecesListAdapter, otherwise these casts
     * throw ClassCastException.
     */
    override fun onDrag(view: View, event: DragEvent): Boolean {

        // As we are adding the OnDragListener to a RecyclerView, we can safely cast the received View into one
        val recyclerView = view as RecyclerView

        // For convenience we keep a reference to the adapter here
        val piecesListAdapter = recyclerView.adapter as PiecesListAdapter

        when (event.action) {

            DragEvent.ACTION_DRAG_STARTED -> {
                Log.d("PiecesListDragListener", "ACTION_DRAG_STARTED - view : $view")
                // Reset at the start of every drag so no earlier drag's state carries over.
                dropped = false

                // Redraw the selected piece
                piecesListAdapter.notifyItemChanged(piecesListAdapter.selectedPosition)

                // Return true to indicate we want to receive additional events for this drag operation
                return true
            }

            // The system ignores the return value for location and entered events; only STARTED
            // and DROP results count.
            DragEvent.ACTION_DRAG_LOCATION -> {
                Log.d("PiecesListDragListener", "ACTION_DRAG_LOCATION - view : $view")
                return false
            }

            DragEvent.ACTION_DRAG_ENTERED -> {
                Log.d("PiecesListDragListener", "ACTION_DRAG_ENTERED - view : $view")
                return false
            }

            // Returning true reports the drop as accepted, which the ACTION_DRAG_ENDED event then
            // shows through getResult().
            DragEvent.ACTION_DROP -> {
                // Redraw the selected piece so it gets back to normal appearance
                piecesListAdapter.notifyItemChanged(piecesListAdapter.selectedPosition)

                return true
            }

            // Ended and exited events do nothing and fall through to return false.
            DragEvent.ACTION_DRAG_ENDED -> {
            }

            DragEvent.ACTION_DRAG_EXITED -> {
            }

            else                         -> {
                // Unknown event.getAction() value
                Log.e("PiecesListDragListener", "Unknown action type received by OnDragListener.")
            }
        }

        return false
    }

}
