/*
 * Finds the views of the game play layout by id once, when inflate builds the binding: the jigsaw
 * board, its pieces list with the two scroll buttons, and the slide puzzle's layout.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.rallabex.animalgamesforkidspuzzles.R

/** View binding of activity_game_play.xml (portrait and landscape). */
class ActivityGamePlayBinding private constructor(val root: View) {
    /**
     * These are non-null fields, so every id here must exist in each layout variant that can be
     * inflated; if one is missing, construction throws.
     */
    val btnRestart: View = root.findViewById(R.id.btnRestart)
    val btnScrollUp: View = root.findViewById(R.id.btnScrollUp)
    val btnScrollDown: View = root.findViewById(R.id.btnScrollDown)
    val jigsawBoard: RelativeLayout = root.findViewById(R.id.jigsawBoard)
    val piecesList: RecyclerView = root.findViewById(R.id.piecesList)
    val slidePuzzleLayout: View = root.findViewById(R.id.slidePuzzleLayout)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityGamePlayBinding(inflater.inflate(R.layout.activity_game_play, null, false))
    }
}
