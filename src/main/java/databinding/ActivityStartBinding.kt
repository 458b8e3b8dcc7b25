/*
 * Finds the splash screen's two views by id once, when inflate builds the binding; a Lottie view
 * plays the splash animation and a plain view lies over it.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import com.airbnb.lottie.LottieAnimationView
import com.rallabex.animalgamesforkidspuzzles.R

/** View binding of activity_start.xml. */
class ActivityStartBinding private constructor(val root: View) {
    val splashAnimation: LottieAnimationView = root.findViewById(R.id.splashAnimation)
    val splashOverlay: View = root.findViewById(R.id.splashOverlay)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityStartBinding(inflater.inflate(R.layout.activity_start, null, false))
    }
}
