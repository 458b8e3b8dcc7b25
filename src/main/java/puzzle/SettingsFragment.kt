package puzzle

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RadioButton
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.davidmiguel.multistateswitch.MultiStateSwitch
import com.rallabex.animalgamesforkidspuzzles.R
import app.ids.group3.SwitchConfig
import app.ids.group3.SwitchState

/**
 * SettingsFragment.kt - Settings screen logic
 *
 * Purpose: Allows user to change settings like number of puzzle pieces and
 *          whether sound effects are enabled.
 *
 * The SettingsFragment class demonstrates:
 *      - Communication with the host activity
 *      - Preference storage
 *      - RadioButtons for menu selection
 */



// settings fragment display
class SettingsFragment : Fragment() {

    // signature between this fragment and creating activity
    private var listener: SettingsListener? = null
    /**
     * Implemented by the host activity, which receives every setting change made on this screen.
     */
    interface SettingsListener {
        fun onCloseRequested()
        fun onProgressReset()
        fun onSoundChanged(value: Boolean)
        fun onTimeChanged(value: Boolean)
        fun onNumbersChanged(value: Boolean)
        fun onRotateChanged(value: Boolean)
        fun onPieceModeSaved(n: Int)
        fun onPuzzleTypeChanged(type: PuzzleType)
    }

    // control widgets and pointers
    private var modeSwitch: SwitchCompat? = null
    private var timeSwitch: SwitchCompat? = null
    private var soundSwitch: SwitchCompat? = null
    private var closeButton: ImageButton? = null
    private var slideRadio: RadioButton? = null
    private var jigsawRadio: RadioButton? = null
    private var pieceSwitch: MultiStateSwitch? = null
    private var resetButton: Button? = null
    private lateinit var starImageArray: Array<ImageView?>

    // default settings and state
    private var pieceMode = defaultPieceMode
    /**
     * True while a forced toggle change is pending, so onModeSwitchChanged does not notify the
     * host.
     */
    private var ignoreToggle = false
    /** Runs the put-back of a forced toggle; what is pending is dropped when the view goes. */
    private val restoreHandler = Handler(Looper.getMainLooper())

    // lifecycle functions

    /**
     * Inflates the settings layout, binds the views, restores the saved
     * settings and wires up the listeners.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the view to the container.
        val myFragmentView = inflater.inflate(R.layout.settings_fragment, container, false)
        bindViews(myFragmentView, savedInstanceState)
        // Restoring before wiring the listeners keeps the restored values from being written back
        // or reported to the host.
        restoreSettings()
        setupListeners()
        return myFragmentView
    }

    override fun onDestroyView() {
        restoreHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    /**
     * Called when the Fragment is attached to its context.
     * The context must implement SettingsListener.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement SettingsListener; any other context fails at attach time.
        if (context is SettingsListener) {
            listener = context
        } else {
            throw ClassCastException(
                    context.toString()
                    + "Context must be SettingsListener")
        }
    }

    // setup functions for views and delegates

    /**
     * Bind UI elements by connecting views to variables using XML ID properties.
     * Handles both modern MultiStateSwitch configuration and converts puzzle piece
     * counts to string menu labels.
     */
    private fun bindViews(v: View, savedInstanceState: Bundle?) {

        // ImageButton
        closeButton = v.findViewById(R.id.btnClose)

        // RadioButtons then MultiSwitch
        slideRadio = v.findViewById(R.id.optSlidingPuzzle)
        jigsawRadio = v.findViewById(R.id.optJigsawPuzzle)
        pieceSwitch = v.findViewById(R.id.switchPuzzlePieces)

        // SwitchCompat (modern replacement for Switch)
        modeSwitch = v.findViewById(R.id.switchNumberRotate)
        timeSwitch = v.findViewById(R.id.switchTime)
        soundSwitch = v.findViewById(R.id.switchSound)

        // another Button
        resetButton = v.findViewById(R.id.btnReset)

        // one star container, parallel to the UI
        starImageArray = arrayOfNulls(4)

        // access each view element individually for now
        starImageArray[0] = v.findViewById<ImageView>(R.id.img_star_1).apply {
            setOnClickListener { onStar1Clicked(it) }
        }
        starImageArray[1] = v.findViewById<ImageView>(R.id.img_star_2).apply {
            setOnClickListener { onStar2Clicked(it) }
        }
        starImageArray[2] = v.findViewById<ImageView>(R.id.img_star_3).apply {
            setOnClickListener { onStar3Clicked(it) }
        }
        starImageArray[3] = v.findViewById<ImageView>(R.id.img_star_4).apply {
            setOnClickListener { onStar4Clicked(it) }
        }

        // switch colors
        val switchConfig = SwitchConfig.Builder()
                .unselectedTextColor(ContextCompat.getColor(requireContext(), R.color.settings_fragment_multiswitch_unselected_text_color))
                .selectedTextColor(ContextCompat.getColor(requireContext(), R.color.main_btn_text_color))
                .selectedBackgroundColor(resources.getColor(R.color.control_color_active))
                .build()

        // create string menus from puzzle piece counts
        pieceSwitch?.let { switch ->
            switch.addStatesFromStrings(
                listOf(
                    "x" + String.format(resources.configuration.locale, "%d", 9),
                    "x" + String.format(resources.configuration.locale, "%d", 16),
                    "x" + String.format(resources.configuration.locale, "%d", 25),
                    "x" + String.format(resources.configuration.locale, "%d", 36)
                ),
                listOf(switchConfig, switchConfig, switchConfig, switchConfig)
            )
        }
    }

    /**
     * Wire up all UI event listeners in one place
     */
    private fun setupListeners() {
        modeSwitch?.setOnCheckedChangeListener { button: CompoundButton, checked: Boolean -> 
            onModeSwitchChanged(button, checked) 
        }
        soundSwitch?.setOnCheckedChangeListener { button: CompoundButton, checked: Boolean -> 
            onSoundToggled(button, checked)
        }
        timeSwitch?.setOnCheckedChangeListener { button: CompoundButton, checked: Boolean -> 
            onTimeToggled(button, checked)
        }
        closeButton?.setOnClickListener { view: View -> onCloseClicked(view) }
        
        jigsawRadio?.setOnCheckedChangeListener { button: CompoundButton, checked: Boolean -> 
            onJigsawSelected(button, checked)
        }
        slideRadio?.setOnCheckedChangeListener { button: CompoundButton, checked: Boolean -> 
            onSlideSelected(button, checked)
        }
        pieceSwitch?.addStateListener { i: Int, state: SwitchState -> 
            onPieceModeChanged(i, state)
        }
        // Unlike the other views, a missing reset button throws here.
        resetButton!!.setOnClickListener { view: View -> onResetClicked(view) }
    }

    // event listener functions

    private fun onModeSwitchChanged(button: CompoundButton, checked: Boolean) {
        // One switch stores two settings: show-numbers while the saved type is SLIDE,
        // rotate-pieces while it is JIGSAW.
        if (getPuzzleType() == PuzzleType.SLIDE) {
            PreferenceStore.putPreference(
                requireContext(),
                PreferenceStore.settingsFileName,
                PreferenceStore.showNumbersKey,
                    checked
            )
            refreshStarState()
            // The preference is saved even when ignoreToggle suppresses this notification.
            listener?.let { if (!ignoreToggle) it.onNumbersChanged(checked) }
        }
        if (getPuzzleType() == PuzzleType.JIGSAW) {
            PreferenceStore.putPreference(
                requireContext(),
                PreferenceStore.settingsFileName,
                PreferenceStore.rotatePiecesKey,
                    checked
            )
            refreshStarState()
            listener?.let { if (!ignoreToggle) it.onRotateChanged(checked) }
        }
    }

    private fun onSoundToggled(button: CompoundButton, checked: Boolean) {
        PreferenceStore.putPreference(
            requireContext(),
            PreferenceStore.settingsFileName,
            PreferenceStore.soundKey, checked
        )
        // notify parent
        listener?.onSoundChanged(checked)
    }

    private fun onResetClicked(view: View) {
        // prevents accidental deletion
        val builder = AlertDialog.Builder(activity, R.style.PuzzleDialog)
        builder.setMessage(getString(R.string.are_you_sure))
        // The positive button carries the "cancel" label and only closes the dialog.
        builder.setPositiveButton(resources.getString(R.string.cancel)) { dialog, id -> 
            onResetCancelled(dialog, id)
        }
        // The negative button carries the "yes" label, so it is the one that confirms the reset.
        builder.setNegativeButton(resources.getString(R.string.yes)) { dialog, id -> 
            onResetConfirmed(dialog, id)
        }
        builder.show()
    }

    private fun onResetCancelled(dialogInterface: DialogInterface, i: Int) {
        // Dismisses without touching any stored data.
        dialogInterface.cancel()
    }

    private fun onResetConfirmed(dialogInterface: DialogInterface, i: Int) {
        // clear stored results, then reload the controls
        PreferenceStore.clearPreferences(requireContext(),
                                         PreferenceStore.resultsFileName)
        // Only the results file was cleared. Settings reload unchanged, and since listeners are
        // now live, any control whose value changes fires its handler.
        restoreSettings()
        // notify parent
        listener?.onProgressReset()
    }

    private fun onTimeToggled(button: CompoundButton, checked: Boolean) {
        PreferenceStore.putPreference(
            requireContext(),
            PreferenceStore.settingsFileName,
            PreferenceStore.showTimerKey, checked
        )
        // notify parent immediately
        listener?.onTimeChanged(checked)
    }

    private fun onCloseClicked(view: View) {
        listener?.onCloseRequested()
    }

    private fun onJigsawSelected(button: CompoundButton, checked: Boolean) {
        if (checked) {
            PreferenceStore.putPreference(
                requireContext(),
                PreferenceStore.settingsFileName,
                PreferenceStore.puzzleTypeKey,
                    PuzzleType.JIGSAW.toString()
            )
            // The label tells the user the switch now controls rotation.
            modeSwitch!!.text = getString(R.string.rotate)
            val rotatePieces = PreferenceStore.getPreference(
                requireContext(),
                PreferenceStore.settingsFileName,
                PreferenceStore.rotatePiecesKey, defaultRotate
            ) as Boolean
            // The type is saved first, so the change event this fires is stored under the rotate
            // key, not the numbers key.
            modeSwitch!!.isChecked = rotatePieces
            listener?.onPuzzleTypeChanged(PuzzleType.JIGSAW)
            refreshStarState()
        }
    }

    private fun onSlideSelected(button: CompoundButton, checked: Boolean) {
        if (checked) {
            PreferenceStore.putPreference(
                requireContext(),
                PreferenceStore.settingsFileName,
                PreferenceStore.puzzleTypeKey,
                    PuzzleType.SLIDE.toString()
            )
            // The label tells the user the switch now controls numbers.
            modeSwitch!!.text = getString(R.string.numbers)
            val showNumbers = PreferenceStore.getPreference(
                requireContext(),
                PreferenceStore.settingsFileName,
                PreferenceStore.showNumbersKey, defaultNumbers
            ) as Boolean
            // The type is saved first, so the change event this fires is stored under the numbers
            // key.
            modeSwitch!!.isChecked = showNumbers
            listener?.onPuzzleTypeChanged(PuzzleType.SLIDE)
            refreshStarState()
        }
    }

    private fun onPieceModeChanged(i: Int, state: SwitchState) {
        // Switch index 0..3 becomes piece mode 3..6, the side length of the grid, so index 2 gives
        // 5 for the x25 option.
        pieceMode = defaultPieceMode + i

        // At the largest grid the toggle is forced to the setting that earns four stars, numbers
        // off for sliding and rotation on for jigsaw. After 300 ms it is put back, unless the
        // view goes first (the device turns), which keeps the forced setting.
        if (pieceMode == ROTATE_SIX_STATE) {
            if (getPuzzleType() == PuzzleType.SLIDE) {
                if (modeSwitch!!.isChecked) {
                    // The flag blocks the listener callback for the forced change. The preference
                    // is still written and the stars still refresh, so the fourth star shows
                    // briefly.
                    ignoreToggle = true
                    modeSwitch!!.isChecked = false
                    // 300 ms is how long the forced state stays visible before the previous value
                    // returns.
                    restoreHandler.postDelayed({ restoreModeSwitchChecked() }, 300)
                }
            } else {
                if (!modeSwitch!!.isChecked) {
                    ignoreToggle = true
                    modeSwitch!!.isChecked = true
                    restoreHandler.postDelayed({ restoreModeSwitchUnchecked() }, 300)
                }
            }
        }

        PreferenceStore.putPreference(
            requireContext(),
            PreferenceStore.settingsFileName,
            PreferenceStore.puzzleSizeKey, pieceMode
        )
        listener?.onPieceModeSaved(pieceMode)
        refreshStarState()
    }

    /**
     * Index 0 is the position of the x9 label.
     */
    private fun onStar1Clicked(view: View?) {
        pieceSwitch?.selectState(0)
    }

    private fun onStar2Clicked(view: View?) {
        pieceSwitch?.selectState(1)
    }

    private fun onStar3Clicked(view: View?) {
        pieceSwitch?.selectState(2)
    }

    private fun onStar4Clicked(view: View?) {
        // Sets the toggle so that piece index 3 qualifies for four stars. A change here is saved
        // and reported, because ignoreToggle is false.
        modeSwitch?.isChecked = (getPuzzleType() == PuzzleType.JIGSAW)
        pieceSwitch?.selectState(3)
    }

    // housekeeping functions

    /**
     * Read the saved puzzle type, falling back to the default type.
     */
    private fun getPuzzleType(): PuzzleType {
        val type = PreferenceStore.getPreference(
            requireContext(),
            PreferenceStore.settingsFileName,
            PreferenceStore.puzzleTypeKey,
            defaultPuzzleType.toString()
        ) ?: defaultPuzzleType.toString()
        // valueOf throws IllegalArgumentException if the stored string is not a PuzzleType name.
        // The elvis fallback covers only a null result.
        return PuzzleType.valueOf(type as String)
    }

    /**
     * Retrieve saved preferences and apply them to UI controls with appropriate defaults.
     * Ensures settings persist across app sessions by loading user's last choices.
     */
    private fun restoreSettings() {
        // piece type/mode
        val isSlidePuzzleMode = getPuzzleType() == PuzzleType.SLIDE

        if (isSlidePuzzleMode) {
            slideRadio?.isChecked = true
            modeSwitch?.text = getString(R.string.numbers)
            modeSwitch?.let { showNumbers ->
                showNumbers.isChecked = PreferenceStore.getPreference(
                    requireContext(),
                    PreferenceStore.settingsFileName,
                    PreferenceStore.showNumbersKey, defaultNumbers
                ) as Boolean
            }
        }

        // The saved type is one value, so at most one branch runs. An unknown name throws in
        // getPuzzleType first.
        val isJigsawPuzzleMode = getPuzzleType() == PuzzleType.JIGSAW

        if (isJigsawPuzzleMode) {
            jigsawRadio?.isChecked = true
            modeSwitch?.text = getString(R.string.rotate)
            modeSwitch?.let { rotatePieces ->
                rotatePieces.isChecked = PreferenceStore.getPreference(
                    requireContext(),
                    PreferenceStore.settingsFileName,
                    PreferenceStore.rotatePiecesKey, defaultRotate
                ) as Boolean
            }
        }

        // piece count requires offset
        pieceMode = PreferenceStore.getPreference(
            requireContext(),
            PreferenceStore.settingsFileName,
            PreferenceStore.puzzleSizeKey, defaultPieceMode
        ) as Int

        // timer toggle
        timeSwitch?.isChecked = PreferenceStore.getPreference(
            requireContext(),
            PreferenceStore.settingsFileName,
            PreferenceStore.showTimerKey, true
        ) as Boolean

        // sound toggle
        soundSwitch?.isChecked = PreferenceStore.getPreference(
            requireContext(),
            PreferenceStore.settingsFileName,
            PreferenceStore.soundKey, true
        ) as Boolean

        // handle menu item selection
        when (pieceMode) {
            // Stored modes 3..6 map to switch positions 0..3. Any other stored value leaves the
            // switch as it is.
            3 -> pieceSwitch?.selectState(0, false) // default
            4 -> pieceSwitch?.selectState(1, false)
            5 -> pieceSwitch?.selectState(2, false)
            6 -> pieceSwitch?.selectState(3, false)
        }

        // refresh star display
        refreshStarState()
    }

    private fun restoreModeSwitchChecked() {
        // isChecked is set before the flag is cleared, so the restore is stored but also never
        // reaches the listener.
        modeSwitch!!.isChecked = true
        ignoreToggle = false
    }

    private fun restoreModeSwitchUnchecked() {
        modeSwitch!!.isChecked = false
        ignoreToggle = false
    }

    // reporting functions

    /**
     * Update star rating display based on current level and store preference.
     * Shows acquired stars as filled and remaining stars as empty for visual feedback.
     */
    private fun updateStars(n: Int) {
        // draw outline star
        for (i in n until starImageArray.size) {
            starImageArray[i]?.setImageResource(R.drawable.star_off)
        }
        // draw gold star
        for (i in 0..<n) {
            starImageArray[i]?.setImageResource(R.drawable.star_on)
        }
        // The displayed star count is also saved as the puzzle level.
        PreferenceStore.putPreference(requireContext(),
            PreferenceStore.settingsFileName,
            PreferenceStore.puzzleLevelKey, n)
    }

    /**
     * Update star display based on current puzzle mode and settings.
     * More complex;
     * we need to know the state of the rotate/numbers and handle it.
     */
    private fun refreshStarState() {
        // Star count: 3→1, 4→2, 5→3. 6 gives 4 only for sliding with numbers off or jigsaw with
        // rotation on, otherwise 3. Other modes leave the stars and the saved level untouched.
        when (pieceMode) {
            3 -> updateStars(1)
            4 -> updateStars(2)
            5 -> updateStars(3)
            6 -> if (getPuzzleType() == PuzzleType.SLIDE) {
                if (!(PreferenceStore.getPreference(requireContext(),
                        PreferenceStore.settingsFileName,
                        PreferenceStore.showNumbersKey,
                        defaultNumbers) as Boolean)) {
                    updateStars(4)
                } else {
                    updateStars(3)
                }
            } else {
                if (PreferenceStore.getPreference(requireContext(),
                        PreferenceStore.settingsFileName,
                        PreferenceStore.rotatePiecesKey,
                        defaultRotate) as Boolean) {
                    updateStars(4)
                } else {
                    updateStars(3)
                }
            }
        }
    }

    // Kotlin companion object for constants
    companion object {

        // defaults static as class-level
        val pieceModeOne: Int = 1
        val pieceModeThree: Int = 3
        val pieceModeFour: Int = 4
        /**
         * Also the offset between switch index and piece mode.
         */
        val defaultPieceMode: Int = 3

        val starModeOne: Int = 1
        // how near, in dp, a group must come to a neighbour or to its home to snap there
        val snapToleranceDp: Int = 7

        /**
         * Used when no puzzle type has been stored yet.
         */
        val defaultPuzzleType = PuzzleType.JIGSAW
        val defaultNumbers = true
        val defaultRotate = false

        // piece mode whose star count depends on the numbers/rotate toggle
        private val ROTATE_SIX_STATE = 6

        // debug
        private const val TAG = "SettingsFragment"
    }
}
