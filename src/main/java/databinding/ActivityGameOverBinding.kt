/*
 * Finds the views of the game over layout by id once, when inflate builds the binding, and keeps
 * them as fields; the private constructor leaves inflate as the only way to get one.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.gms.ads.AdView
import com.rallabex.animalgamesforkidspuzzles.R

/** View binding of activity_game_over.xml. */
class ActivityGameOverBinding private constructor(val root: View) {
    /**
     * Each field is a non-null type, so an id missing from the layout throws while the binding is
     * built.
     */
    val bannerAdView: AdView = root.findViewById(R.id.bannerAdView)
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)
    val timeText: TextView = root.findViewById(R.id.timeText)
    val playAgainButton: View = root.findViewById(R.id.playAgainButton)
    val watchAdButton: View = root.findViewById(R.id.watchAdButton)
    val homeButton: View = root.findViewById(R.id.homeButton)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityGameOverBinding(inflater.inflate(R.layout.activity_game_over, null, false))
    }
}
