/*
 * Finds the main screen's views by id once, when inflate builds the binding: banner ad, reward
 * progress, puzzle list, category selector and info button.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import com.rallabex.animalgamesforkidspuzzles.R
import com.rallabex.puzzleapps.controls.ValueSelector

/** View binding of activity_main.xml. */
class ActivityMainBinding private constructor(val root: View) {
    val bannerAdView: AdView = root.findViewById(R.id.bannerAdView)
    val rewardProgress: ProgressBar = root.findViewById(R.id.rewardProgress)
    val puzzleRecycler: RecyclerView = root.findViewById(R.id.puzzleRecycler)
    /**
     * The selector is the app's ValueSelector control, so the layout must declare that class for
     * this id or the assignment fails.
     */
    val categorySpinner: ValueSelector = root.findViewById(R.id.categorySpinner)
    val infoButton: View = root.findViewById(R.id.infoButton)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
