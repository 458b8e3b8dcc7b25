package puzzle

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.rallabex.animalgamesforkidspuzzles.R

/** The "how to play" panel that MainActivity's info button shows and hides. */
class InfoFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.info_fragment, container, false)

    companion object {
        fun newInstance() = InfoFragment()
    }
}
