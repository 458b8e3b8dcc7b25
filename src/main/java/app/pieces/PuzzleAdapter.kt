/*
 * Binds each Puzzle of the list into a puzzle_item row: picture, name, a lock shown only when
 * locked, and the best time with a row of four stars once bestLevelCompleted is above zero.
 * PuzzleViewHolder looks up the row's views once, and onBindViewHolder refills them on every bind.
 * A tap goes to the listener set through setListener, with the holder's current adapter position,
 * which the caller can turn back into a Puzzle with getItem.
 */
package app.pieces

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rallabex.animalgamesforkidspuzzles.R
import puzzle.AppUtils
import puzzle.Puzzle

/**
 * MainActivity's puzzle list: image, name, a lock on locked puzzles, and the best time and stars
 * once a result is saved.
 */
class PuzzleAdapter(private val context: Context, private val puzzles: ArrayList<Puzzle>) :
    RecyclerView.Adapter<PuzzleAdapter.PuzzleViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    /**
     * Stays null until setListener is called; taps before then are dropped by the safe call in
     * onBindViewHolder.
     */
    private var listener: OnItemClickListener? = null

    fun setListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    fun getItem(position: Int): Puzzle = puzzles[position]

    override fun getItemCount(): Int = puzzles.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PuzzleViewHolder =
        PuzzleViewHolder(LayoutInflater.from(context).inflate(R.layout.puzzle_item, parent, false))

    override fun onBindViewHolder(holder: PuzzleViewHolder, position: Int) {
        val puzzle = puzzles[position]
        holder.image.setImageResource(puzzle.imageResId)
        holder.name.text = puzzle.name
        holder.lock.visibility = if (puzzle.isLocked) View.VISIBLE else View.GONE
        // With no saved result the time text is cleared and the stars row hidden with INVISIBLE
        // rather than GONE, so the row keeps its space.
        val played = puzzle.bestLevelCompleted > 0
        holder.bestTime.text = if (played) AppUtils.formatTime(puzzle.time) else ""
        holder.starsRow.visibility = if (played) View.VISIBLE else View.INVISIBLE
        // Stars below bestLevelCompleted are filled and the rest outlined. For example, with 2,
        // stars 0 and 1 are filled and 2 and 3 outlined. Both branches set an image, so a recycled
        // row never keeps an earlier puzzle's stars.
        for (i in holder.stars.indices) {
            holder.stars[i].setImageResource(
                if (i < puzzle.bestLevelCompleted) R.drawable.ic_star_filled_24dp else R.drawable.ic_star_border_24dp)
        }
        // adapterPosition is read when the tap happens, not when the row is bound, so a row that
        // has moved since reports where it is now.
        holder.itemView.setOnClickListener { listener?.onItemClick(it, holder.adapterPosition) }
    }

    class PuzzleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.puzzleImage)
        val name: TextView = view.findViewById(R.id.puzzleName)
        val lock: View = view.findViewById(R.id.lockImage)
        val bestTime: TextView = view.findViewById(R.id.bestTime)
        val starsRow: View = view.findViewById(R.id.starsRow)
        /**
         * The four star views, in id order 1 to 4; their count bounds the star loop in
         * onBindViewHolder.
         */
        val stars: List<ImageView> = listOf(R.id.img_star_1, R.id.img_star_2, R.id.img_star_3, R.id.img_star_4)
            .map { view.findViewById(it) }
    }
}
