/*
 * Runs one puzzle game screen that plays either a sliding-tile puzzle or a jigsaw puzzle, chosen
 * by a stored setting. onCreate picks the puzzle from saved state, the intent or a stored index,
 * locks the orientation, loads sounds and views, wires listeners and calls loadPuzzle. For a
 * jigsaw, loadPuzzle waits for layout, cuts the helper image into masked pieces, wraps each piece
 * in a PuzzleGroup and lists the groups in a RecyclerView; dragged groups join their neighbours
 * and lock at their home spot in snapGroup. Every successful slide release or locked group runs
 * checkPuzzleCompleted, which stops the clock, stores the best time, plays a star animation and
 * opens GameOver. The chronometer is rebuilt from the shared elapsedTime whenever the settings
 * panel, the picture dialog or the lifecycle stops and restarts it, and settings changes only mark
 * needsReload until the panel closes.
 */
package com.rallabex.puzzleapps

import android.animation.Animator
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.BitmapDrawable
import android.media.AudioManager
import android.media.SoundPool
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.View.OnTouchListener
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.Window
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.Chronometer
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ToggleButton
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.rallabex.animalgamesforkidspuzzles.R
import databinding.ActivityGamePlayBinding
import app.pieces.PiecesListAdapter
import puzzle.AppUtils
import puzzle.GamePlayDragListener
import puzzle.PiecesListDragListener
import puzzle.PreferenceStore
import puzzle.Puzzle
import puzzle.PuzzleCategory
import puzzle.PuzzleGroup
import puzzle.PuzzlePiece
import puzzle.PuzzleTile
import puzzle.PuzzleType
import puzzle.ResourceIds
import puzzle.SettingsFragment
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Random
import kotlin.math.abs

/**
 * Acts as the SettingsFragment's listener. Most change callbacks only set needsReload, and the
 * reload happens once in onCloseRequested when the panel closes.
 */
class GamePlayActivity : AppCompatActivity(), SettingsFragment.SettingsListener {

    private var isNumbersEnabled: Boolean = false
    private var isSoundEnabled : Boolean = false
    private lateinit var piecesListAdapter: PiecesListAdapter
    /**
     * Built anew each time the picture button is pressed in slide mode. isTimerHeld reads its
     * isShowing state.
     */
    private var fullImageDialog: Dialog? = null
    /**
     * Stays null until the posted block in setupJigsawPieces has cut the image, and isPuzzleSolved
     * returns false while it is null. Its index equals each piece's idNo (row * gridSize + col),
     * which snapGroup relies on to find neighbours.
     */
    private var allPuzzlePieces : ArrayList<PuzzlePiece>?=null
    /**
     * Holds one group per piece in idNo order, unlike the shuffled copy given to the list adapter.
     * GamePlayDragListener gets this same list.
     */
    private lateinit var allPuzzleGroups : ArrayList<PuzzleGroup>
    /**
     * Milliseconds the clock has run. Every restart rebuilds timerView.base as elapsedRealtime
     * minus this value, so it is the one number that carries the time across pauses, the settings
     * panel and recreation.
     */
    private var elapsedTime = 0L
    /**
     * The hint button's tag cycles Off to On to Half and back to Off. Both On and Half make
     * helperImage visible, and here they differ only in the icon.
     */
    private val hintStateOff = 0
    private val hintStateOn = 1
    private val hintStateHalf = 2
    /**
     * Decoded once in onCreate and put into helperImage. The jigsaw pieces are cut from
     * helperImage's drawable, not from this field directly.
     */
    private var puzzleBitmap: Bitmap? = null
    /**
     * Shows the whole picture as the jigsaw hint. Its laid-out size, position and image matrix
     * also fix every piece's size and home coordinates.
     */
    private lateinit var helperImage: ImageView
    /**
     * Assigned in onCreate before anything else reads it. It is saved in the state bundle and sent
     * to GameOver with the recorded time.
     */
    lateinit var puzzleItem: Puzzle
    /**
     * Created in onCreate with room for two streams and released in onDestroy. The four ints below
     * are the sample ids that load returned for each sound.
     */
    private var soundPool: SoundPool? = null
    private var slideClickSound = 0
    private var jigsawClickSound = 0
    private var jigsawRotateSound = 0
    private var starSound = 0

    /**
     * Draws and runs the sliding-tile game. Its mTiles and mBlankLocation are written to the state
     * bundle so a recreated activity can resume the same board.
     */
    private lateinit var slidePuzzleView: PuzzleView
    private lateinit var timerView: Chronometer

    /**
     * The jigsaw container. loadPuzzle shows it or slidePuzzleLayout, never both.
     */
    private var jigsawLayout: ViewGroup?=null

    private lateinit var btnShowImage: ImageButton

    /**
     * Its checked state is the flag that tells whether settings is open. While checked, touches on
     * both boards are ignored and the timer is held. Checking or unchecking it, even from code,
     * runs the listener that opens or closes the panel.
     */
    lateinit var settingsButton : ToggleButton
    private var settingsFragment: SettingsFragment? = null
    /**
     * Mirrors whether the panel was last shown. It is saved in the bundle so onCreate can restore
     * settingsButton's checked state, and onBackPressed uses it to decide whether Back only closes
     * the panel.
     */
    private var isSettingsOpen: Boolean = false
    /**
     * Slide-board state restored from the bundle. The next loadPuzzle hands it to startGame once
     * and then clears it, so a later restart builds a fresh board.
     */
    private var savedTiles: Array<PuzzleTile?>? = null
    private var savedBlankLocation= 0
    /**
     * True from the start of loadPuzzle until the slide game has started or the posted jigsaw
     * setup has finished. The restart button does nothing while it is set, so two setups never
     * overlap on the board.
     */
    private var isSwitchingPuzzle = false
    /**
     * Set by settings callbacks that need a rebuilt puzzle. It is acted on, and cleared, only when
     * the panel closes.
     */
    private var needsReload = false
    private var puzzleCategory: PuzzleCategory?= null
    /**
     * One instance is shared by every group on the board, so its private fields hold the state of
     * the most recent ACTION_DOWN.
     */
    private lateinit var puzzleGroupTouchListener: OnTouchListener
    private lateinit var binding: ActivityGamePlayBinding
    /**
     * Caches findViewById results by id. A null lookup is not stored, so a missing view is
     * searched again on the next call.
     */
    private val viewCache = mutableMapOf<Int, View>()
    /**
     * Assigned inside the posted block of setupJigsawPieces and reused by both scroll buttons.
     */
    private lateinit var smoothScroller: RecyclerView.SmoothScroller
    /**
     * Removes the panel with the slide-out animation only if the fragment is present, then lets
     * onCloseRequested run any pending reload. The flag is cleared in either case.
     */
    private fun hideSettingsFragment() {
        val fm = supportFragmentManager
        val frag = fm.findFragmentById(R.id.fragment_settings) as SettingsFragment?
        if (frag != null) {
            val tx = fm.beginTransaction()
            tx.setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_left)
            tx.remove(frag).commit()

            // onCloseRequested unchecks settingsButton again. When the call came from the button's
            // own listener, the button is already unchecked, so setting the same state does not
            // fire the listener a second time.
            onCloseRequested()
        }
        isSettingsOpen = false
    }

    /**
     * Puts a freshly loaded puzzle into its starting state: the clock at zero and running, the
     * hint reset to Off and hidden, and the timer shown unless the stored setting (default true)
     * turns it off.
     */
    private fun resetGameState() {
        elapsedTime = 0L
        timerView.base = SystemClock.elapsedRealtime() - elapsedTime
        timerView.start()
        btnShowImage.tag = hintStateOff
        btnShowImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.outline_visibility_24_0))
        helperImage.visibility = View.INVISIBLE
        val showTimer = PreferenceStore.getPreference(this,
            PreferenceStore.settingsFileName,PreferenceStore.showTimerKey,true)
                as Boolean
        if (showTimer) {
            timerView.visibility = View.VISIBLE
        } else {
            timerView.visibility = View.INVISIBLE
        }
    }
    /**
     * Must run after onCreate has assigned the view fields, because every listener below reads
     * them.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupListeners() {

        // Spins the button a full turn backwards over 400 ms and keeps it disabled while it spins,
        // so it cannot be tapped twice mid-animation. The reload is skipped while a previous load
        // is still being set up.
        binding.btnRestart.setOnClickListener {

            val buttonRotation = RotateAnimation(
                0f, -360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
            )
            buttonRotation.duration = 400
            buttonRotation.repeatCount = 0
            buttonRotation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationEnd(animation: Animation) {
                    binding.btnRestart.isEnabled = true
                }
                override fun onAnimationStart(animation: Animation) {
                    binding.btnRestart.isEnabled = false
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
            binding.btnRestart.startAnimation(buttonRotation)

            if (!isSwitchingPuzzle) {
                loadPuzzle()
            }
        }

        // Ignores the board once it is solved or while settings is open, returning false so the
        // touch is not consumed. A touch runs grab on down, drag on each move and drop on release.
        slidePuzzleView.setOnTouchListener(OnTouchListener { _: View, event: MotionEvent ->

            if (slidePuzzleView.isSolved() || settingsButton.isChecked) return@OnTouchListener false

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    slidePuzzleView.grab(event.x, event.y)
                    return@OnTouchListener true
                }
                MotionEvent.ACTION_UP -> {
                    // drop reports whether a tile actually changed place, and the click plays only
                    // then. The solved check still runs on every release.
                    val moved = slidePuzzleView.drop(event.x, event.y)

                    if (moved) {
                        AppUtils.playSound(
                            soundPool,
                            slideClickSound,
                            this@GamePlayActivity
                        )
                    }
                    checkPuzzleCompleted()
                    return@OnTouchListener true
                }
                MotionEvent.ACTION_MOVE -> {
                    slidePuzzleView.drag(event.x, event.y)
                    return@OnTouchListener true
                }
            }
            return@OnTouchListener false
        })

        // Turns the button half a turn forward when opening and half a turn back when closing,
        // disabled for the 400 ms spin. The same listener runs when code changes the checked
        // state, for example from onBackPressed or onCloseRequested.
        settingsButton.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->

            val buttonRotation: RotateAnimation = if (isChecked) {
                RotateAnimation(
                    0f, 180f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
                )
            } else {
                RotateAnimation(
                    0f, -180f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
                )
            }
            buttonRotation.duration = 400
            buttonRotation.repeatCount = 0
            buttonRotation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationEnd(animation: Animation) {
                    settingsButton.isEnabled = true
                }
                override fun onAnimationStart(animation: Animation) {
                    settingsButton.isEnabled = false
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
            settingsButton.startAnimation(buttonRotation)


            if (isChecked) {
                showSettingsFragment()
            } else {
                hideSettingsFragment()
            }
            // The clock stands still while the panel is open and resumes from the saved
            // elapsedTime when it closes.
            if (isChecked) {
                pauseTimer()
            } else resumeTimer()
        }

        // In slide mode the button opens the picture dialog. In jigsaw mode it steps the hint
        // through Off, On and Half. The tag is cast to Int, so resetGameState must have set it
        // before the first tap, which loadPuzzle in onCreate does.
        btnShowImage.setOnClickListener { view: View? ->
            if (getPuzzleType() == PuzzleType.SLIDE) {
                showFullImageDialog()
            } else {
                if (btnShowImage.tag as Int == hintStateOff) {
                    btnShowImage.tag = hintStateOn
                    btnShowImage.setImageDrawable(
                        ContextCompat.getDrawable(
                            this,
                            R.drawable.outline_visibility_24_1
                        )
                    )
                    helperImage.visibility = View.VISIBLE
                } else if (btnShowImage.tag as Int == hintStateOn) {
                    btnShowImage.tag = hintStateHalf
                    btnShowImage.setImageDrawable(
                        ContextCompat.getDrawable(
                            this,
                            R.drawable.outline_visibility_24_2
                        )
                    )
                    helperImage.visibility = View.VISIBLE
                } else if (btnShowImage.tag as Int == hintStateHalf) {
                    btnShowImage.tag = hintStateOff
                    btnShowImage.setImageDrawable(
                        ContextCompat.getDrawable(
                            this,
                            R.drawable.outline_visibility_24_0
                        )
                    )
                    helperImage.visibility = View.INVISIBLE
                }
            }
        }

        // Posted to the list so the scroll reads the visible positions after any pending layout
        // pass.
        binding.btnScrollUp.setOnClickListener({v->

            binding.piecesList.post {

                scrollPiecesUp()
            }

        })
        binding.btnScrollDown.setOnClickListener({v->

            binding.piecesList.post { scrollPiecesDown() }

        })

        // Drags a PuzzleGroup by changing its RelativeLayout margins. A short, still touch rotates
        // the group, and every release tries to join neighbours and lock the group in place.
        puzzleGroupTouchListener = object : OnTouchListener {
            private var _xDelta = 0f
            private var _yDelta = 0f
            private var lastClickTime: Long = 0
            // A tap must end within 200 ms of ACTION_DOWN.
            private val CLICK_TIME_THRESHOLD = 200 // for tap detection
            private var startX = 0
            private var startY = 0
            private var touchSlope = 0
            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // While settings is open the touch is not consumed.
                if (settingsButton.isChecked) {
                    return false
                }
                // Raw screen coordinates are used because the view itself moves during the drag,
                // and view-relative coordinates would shift with it.
                val x = event.rawX
                val y = event.rawY
                touchSlope = ViewConfiguration.get(v.context).scaledTouchSlop
                // The snap distance is set in dp and converted to pixels, so it stays the same
                // physical size on every screen density.
                val snapTolerance = AppUtils.dpToPx(SettingsFragment.snapToleranceDp).toDouble()
                val activeGroup = (v as PuzzleGroup)
                // A locked group still consumes its touches, so nothing underneath reacts, but it
                // never moves.
                if (!activeGroup.canMove) {
                    return true
                }
                // Starting to handle a touch hides the hint if it is fully On. Half stays visible.
                hideHelperImage()
                val layoutParams = activeGroup.layoutParams as RelativeLayout.LayoutParams
                //Now lets handle the touch events
                when (event.action and MotionEvent.ACTION_MASK) {
                    // The deltas hold the finger's offset from the group's top-left corner. For
                    // example, margin 100 and raw x 150 give a delta of 50, so a later move to 230
                    // sets the margin to 180 and the grab point stays under the finger.
                    // bringToFront draws the group above the others.
                    MotionEvent.ACTION_DOWN -> {
                        lastClickTime = Calendar.getInstance().timeInMillis
                        startX = layoutParams.leftMargin
                        startY = layoutParams.topMargin
                        _xDelta = x - startX
                        _yDelta = y - startY
                        activeGroup.bringToFront()
                    }

                    // A tap means the margins moved less than the system touch slop on both axes
                    // and under 200 ms passed. Even then it rotates only when the rotate-pieces
                    // setting (default SettingsFragment.defaultRotate) is on.
                    MotionEvent.ACTION_UP -> {
                        val clickDuration = Calendar.getInstance().timeInMillis - lastClickTime
                        var isClick = false
                        if (Math.abs(layoutParams.leftMargin - startX) < touchSlope &&
                                Math.abs(layoutParams.topMargin - startY) < touchSlope
                                && clickDuration < CLICK_TIME_THRESHOLD) {
                            isClick = PreferenceStore.getPreference(this@GamePlayActivity,PreferenceStore.settingsFileName,PreferenceStore.rotatePiecesKey,SettingsFragment.defaultRotate)
                                    as Boolean
                        }
                        if (isClick) {
                            activeGroup.rotateGroup()
                            AppUtils.playSound(soundPool, jigsawRotateSound, this@GamePlayActivity)
                        }

                        // Posted so bounds, position correction and snapping use the group's
                        // laid-out position after the final margins are applied.
                        v.post {
                            activeGroup.updateVirtualBounds()
                            activeGroup.correctPosition(puzzleItem.orientation!!)
                            Log.d(TAG, "Left margin " + layoutParams.leftMargin + " top margin->" + layoutParams.topMargin)


                            snapGroup(activeGroup, snapTolerance, layoutParams)

                        }
                    }

                    // The large negative right and bottom margins leave the group room to reach
                    // past the board's right and bottom edges while keeping its full size.
                    MotionEvent.ACTION_MOVE -> {
                        layoutParams.leftMargin = (x - _xDelta).toInt()
                        layoutParams.topMargin = (y - _yDelta).toInt()
                        layoutParams.bottomMargin = -1000
                        layoutParams.rightMargin = -1000
                        v.setLayoutParams(layoutParams)
                    }
                }
                return true
            }
        }
    }

    /**
     * Pages the list back by about one screen. For example, with the first fully visible item at
     * 10 and the last visible item at 14, the step is 4 and the target is 6. A target below 0
     * becomes 0. Because the scroller snaps to the start, the target item lands at the top or left
     * edge. Nothing happens when item 0 is already visible.
     */
    private fun scrollPiecesUp() {

        if ((binding.piecesList.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() != 0) {

            val listIntervalsToBeScrolled =  ((findCachedView(ResourceIds.piecesList) as RecyclerView).layoutManager as LinearLayoutManager).findLastVisibleItemPosition() - ((findCachedView(ResourceIds.piecesList) as RecyclerView).layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()

            Log.d("SCROLL", "positions to scroll : "+listIntervalsToBeScrolled)
            if (((findCachedView(ResourceIds.piecesList) as RecyclerView).layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition() - listIntervalsToBeScrolled>= 0) {
                smoothScroller.setTargetPosition(((findCachedView(ResourceIds.piecesList) as RecyclerView).layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition() - listIntervalsToBeScrolled)
            } else {
                smoothScroller.setTargetPosition(0)
            }
            ((findCachedView(ResourceIds.piecesList) as RecyclerView).layoutManager as LinearLayoutManager).startSmoothScroll(smoothScroller)
        }

    }

    /**
     * Pages forward by making the last partly visible item the first one shown. It is skipped when
     * the final item is already fully visible, and it stops when no item is visible, because the
     * target is then -1.
     */
    private fun scrollPiecesDown() {
        if ((binding.piecesList.layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition() != (findCachedView(ResourceIds.piecesList) as RecyclerView).adapter!!.itemCount - 1) {
            smoothScroller.setTargetPosition(((findCachedView(ResourceIds.piecesList) as RecyclerView).layoutManager as LinearLayoutManager).findLastVisibleItemPosition())
            if (smoothScroller.getTargetPosition() == -1) return
            ((findCachedView(ResourceIds.piecesList) as RecyclerView).layoutManager as LinearLayoutManager).startSmoothScroll(smoothScroller)
        }
    }

    /**
     * A jigsaw is solved only when every piece has been placed. A slide puzzle asks its view, but
     * only once the tiles exist, and otherwise counts as unsolved.
     */
    private fun isPuzzleSolved(): Boolean {
        if (getPuzzleType() == PuzzleType.JIGSAW) {
            for (p in allPuzzlePieces ?: return false) {
                if (!p.placed) {
                    return false
                }
            }
            return true
        }
        return if (slidePuzzleView.mTiles != null) slidePuzzleView.checkSolved() else false
    }

    /**
     * Re-adding the view at index 0 makes the parent draw it first, under every loose group that
     * can still be dragged.
     */
    private fun bringViewToBack(view: View) {
        val parent = view.parent as ViewGroup?
        if (parent != null) {
            parent.removeView(view)
            parent.addView(view, 0)
        }
    }

    /**
     * The timer is paused only when settings has not already paused it. Closing the dialog, by
     * its button or Back, resumes it under the same condition, so the two pauses never stack.
     */
    private fun showFullImageDialog() {
        if (!settingsButton.isChecked) {
            pauseTimer()
        }

        // The dialog has no title bar, is centred horizontally and ignores taps outside it, so
        // only the close button or Back dismisses it.
        fullImageDialog = Dialog(this,R.style.SlideImageHelperStyle)
        fullImageDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window = fullImageDialog!!.window
        window!!.setGravity(Gravity.CENTER_HORIZONTAL)
        fullImageDialog!!.setContentView(R.layout.full_image_dialog)
        fullImageDialog!!.setCanceledOnTouchOutside(false)
        val fullImageView = fullImageDialog!!.findViewById<ImageView>(R.id.iVFullImage)
        // The picture frame uses 4:3 for a landscape puzzle and 3:4 for a portrait one, matching
        // the locked screen orientation.
        if (puzzleItem.orientation == Puzzle.Orientation.LANDSCAPE) {
            val params =
                fullImageView.layoutParams as ConstraintLayout.LayoutParams
            params.dimensionRatio = "4:3"
        } else {
            val params =
                fullImageView.layoutParams as ConstraintLayout.LayoutParams
            params.dimensionRatio = "3:4"
        }
        val closeBtn: View = fullImageDialog!!.findViewById<View>(R.id.bFullScreenClose)
        closeBtn.setOnClickListener { view: View? -> fullImageDialog!!.dismiss() }
        fullImageDialog!!.setOnDismissListener {
            if (!settingsButton.isChecked)
                resumeTimer() }
        // Shows the slide view's current image, the picture the tiles are cut from.
        fullImageView.setImageBitmap(slidePuzzleView.currentImage)
        fullImageDialog!!.show()
    }

    /**
     * A new fragment is made each time. Its container is raised above the boards and the fragment
     * is added to the back stack. commitAllowingStateLoss lets the commit go through even after
     * state has been saved instead of throwing.
     */
    private fun showSettingsFragment() {
        settingsFragment = SettingsFragment()

        findViewById<View>(R.id.fragment_settings).bringToFront()

        val tx = supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_left)
        tx.add(R.id.fragment_settings, settingsFragment!!).addToBackStack(null)
        tx.commitAllowingStateLoss()
        isSettingsOpen = true
    }

    /**
     * Cuts the helper image into a gridSize x gridSize grid of masked pieces in row-major order. A
     * piece's idNo is therefore row * gridSize + col, which is also its index in the returned
     * list, and snapGroup finds neighbours by that arithmetic. The piece sizes come from
     * helperImage's laid-out size and image matrix, so this must run after layout.
     */
    private fun splitImageIntoPieces(): ArrayList<PuzzlePiece> {
        // The stored grid size n gives an n x n puzzle.
        val gridSize = PreferenceStore.getPreference(this,PreferenceStore.settingsFileName,PreferenceStore.puzzleSizeKey,SettingsFragment.defaultPieceMode) as Int
        val pieceList = ArrayList<PuzzlePiece>(gridSize * gridSize)
        val drawable = helperImage.drawable as BitmapDrawable
        var bitmap = drawable.bitmap
        // Holds left, top, scaled width and scaled height of the picture as drawn inside
        // helperImage.
        val dimensions = getImageBounds(helperImage);
        var pieceWidthOriginal : Int;
        var pieceHeightOriginal : Int;
        var widthToBeShownOnImageView: Int;
        var heightToBeShowOnImageView: Int;
        var leftCroppedOnImageView: Int;
        var topCroppedOnImageView: Int;

        // If the measured size is unusable, the whole view size is used with no offset and the
        // case is reported to Crashlytics instead of failing.
        if(dimensions[2] > 0 && dimensions[3] >0){
            widthToBeShownOnImageView = dimensions[2];
            heightToBeShowOnImageView = dimensions[3];
            leftCroppedOnImageView = dimensions[0];
            topCroppedOnImageView = dimensions[1];
        }else{
            widthToBeShownOnImageView = helperImage.width;
            heightToBeShowOnImageView = helperImage.height;
            leftCroppedOnImageView = 0;
            topCroppedOnImageView = 0;

            FirebaseCrashlytics.getInstance()
                .recordException(Exception("dimensions[2] <= 0 || dimensions[3] <= 0"));

        }
        // Keeps only the part of the scaled picture inside the view. For example, a picture scaled
        // to 1100 px in a 1000 px view has left -50, so the width becomes 1100 - 2 * 50 = 1000.
        pieceWidthOriginal = widthToBeShownOnImageView - abs(leftCroppedOnImageView) * 2;
        pieceHeightOriginal = heightToBeShowOnImageView - abs(topCroppedOnImageView) * 2;

        // The source bitmap is first resized to the size it is drawn at, then cropped to the
        // visible part, so piece pixels match what helperImage shows on screen.
        bitmap = Bitmap.createScaledBitmap(bitmap,widthToBeShownOnImageView,
            heightToBeShowOnImageView, true) ;

        bitmap =  Bitmap.createBitmap(bitmap, abs(leftCroppedOnImageView), abs(topCroppedOnImageView), pieceWidthOriginal, pieceHeightOriginal);
        // Integer division drops the remainder. For example, 1000 / 3 = 333, so up to gridSize - 1
        // pixels at the right and bottom are never used.
        val originalPiceWidth = pieceWidthOriginal / gridSize
        var originalPieceHeight = pieceHeightOriginal / gridSize
        var pieceIndex = 0
        // vpos and hpos are the top-left corner of the current flat cell in the cropped bitmap,
        // advanced by one cell per step.
        var vpos = 0
        for (i in 0 until gridSize) {
            var hpos = 0
            for (j in 0 until gridSize) {
                val piece = PuzzlePiece(this)

                piece.row = i
                piece.col = j

                //assign the bumps
                piece.assignBumps(gridSize,gridSize,pieceList)
                var bumpWidth: Int
                var bumpHeight: Int
                var offset_x_left = 0
                var offset_x_right = 0
                var offset_y_top = 0
                var offset_y_bottom = 0
                // An outward (male) bump widens the piece bitmap by a quarter cell on that side.
                // For example, a 200 px cell with male bumps on the right and left becomes 200 +
                // 50 + 50 = 300 px wide, and the offsets record the extra margin on each side.
                if (piece.rightBump == PuzzlePiece.BumpType.MALE_BUMP) {
                    offset_x_right = originalPiceWidth / 4
                    bumpWidth = originalPiceWidth + offset_x_right
                    piece.offsetXRight = offset_x_right
                } else {
                    bumpWidth = originalPiceWidth
                }


                if (piece.leftBump == PuzzlePiece.BumpType.MALE_BUMP) {
                    offset_x_left = originalPiceWidth / 4
                    bumpWidth += offset_x_left
                    piece.offsetXLeft = offset_x_left
                }

                // Heights follow the same rule with the top and bottom bumps.
                if (piece.topBump == PuzzlePiece.BumpType.MALE_BUMP) {
                    offset_y_top = originalPieceHeight / 4
                    bumpHeight = originalPieceHeight + offset_y_top
                    piece.offsetYTop = offset_y_top
                } else {
                    bumpHeight = originalPieceHeight
                }

                if (piece.bottomBump == PuzzlePiece.BumpType.MALE_BUMP) {
                    offset_y_bottom = originalPieceHeight / 4
                    bumpHeight += offset_y_bottom
                    piece.offsetYBottom = offset_y_bottom
                }

                // depth of the inward (female) bumps
                val bumpDepthX = originalPiceWidth / 4
                val bumpDepthY = originalPieceHeight / 4
                // Home position in board coordinates: the cell's corner moved back by the left and
                // top bump margins, plus helperImage's offset in its parent. The locking test in
                // snapGroup compares against these values.
                piece.xCoord = hpos - offset_x_left + helperImage.left
                piece.yCoord = vpos - offset_y_top + helperImage.top
                piece.pieceWidth = bumpWidth
                piece.pieceHeight = bumpHeight
                piece.widthWithoutOffset = originalPiceWidth
                piece.heightWithoutOffset = originalPieceHeight
                // In the first column or row the crop starts at 0 instead of stepping back by a
                // bump margin, which would give a negative start.
                val cropX = if (hpos == 0) hpos else hpos - offset_x_left
                val cropY = if (vpos == 0) vpos else vpos - offset_y_top
                // The crop includes the bump margins, so an outward bump carries the neighbouring
                // cell's pixels.
                var croppedBitmap = Bitmap.createBitmap(bitmap,
                    cropX,
                    cropY,
                    bumpWidth,
                    bumpHeight)

                piece.setImageBitmap(croppedBitmap)
                var bump = piece.topBump!!
                Log.d(
                    "BITMAP",
                    "#########################splitImage: piece no##############: " + pieceIndex + " ##### bumps " + bump + " " + piece.rightBump + " " + piece.bottomBump + " " + piece.leftBump
                )
                Log.d("BITMAP", "xCoord :" + piece.xCoord + "  yCoord :" + piece.yCoord + " pieceWidth " + originalPiceWidth + " piece Height " + originalPieceHeight + " offsetXLEft " + offset_x_left + " offsetRight " + offset_x_right + " offsetYTop " + offset_y_top + " offsetYBottom " + offset_y_bottom)


                //mask the piece
                val resultBitmap = Bitmap.createBitmap(bumpWidth, bumpHeight, Bitmap.Config.ARGB_8888)
                val selPuzzleBitmap = Bitmap.createBitmap(bumpWidth, bumpHeight, Bitmap.Config.ARGB_8888)
                val tempBitmapWidth = croppedBitmap.width
                val tempBitmapHeight = croppedBitmap.height
                // flatWidth and flatHeight are the cell size without bump margins. Each bump is
                // centred on its side, running from 3/8 to 5/8 with its tip at 1/2.
                val flatWidth = tempBitmapWidth - offset_x_left - offset_x_right
                val flatHeight = tempBitmapHeight - offset_y_top - offset_y_bottom
                val canvas = Canvas(resultBitmap)
                val selCanvas = Canvas(selPuzzleBitmap)
                val path = Path()
                path.moveTo(offset_x_left.toFloat(), offset_y_top.toFloat())
                for (k in 0..3) {
                    when (piece.pieceBumps!![k]!!) {
                        // A flat side is a straight line to the next corner.
                        PuzzlePiece.BumpType.NO_BUMP -> {
                            if (k == 0) {
                                path.lineTo((tempBitmapWidth - offset_x_right).toFloat(), offset_y_top.toFloat())
                            }
                            if (k == 1) {
                                path.lineTo((tempBitmapWidth - offset_x_right).toFloat(), (tempBitmapHeight - offset_y_bottom).toFloat())
                            }
                            if (k == 2) {
                                path.lineTo(offset_x_left.toFloat(), tempBitmapHeight.toFloat())
                            }
                            if (k == 3) {
                                path.close()
                            }
                        }
                        // An outward bump leaves the flat edge at 3/8 of the side, reaches the
                        // bitmap's outer edge at 1/2 through two cubic curves, and comes back to
                        // the edge at 5/8.
                        PuzzlePiece.BumpType.MALE_BUMP -> {
                            if (k == 0) {
                                path.lineTo(
                                    (offset_x_left + flatWidth * 3 / 8).toFloat(),
                                    offset_y_top.toFloat()
                                )
                                path.cubicTo(
                                    (offset_x_left + flatWidth * 9 / 16).toFloat(),
                                    offset_y_top.toFloat(),
                                    offset_x_left.toFloat(),
                                    0f,
                                    (offset_x_left + flatWidth / 2).toFloat(), 0f
                                )
                                path.cubicTo(
                                    (offset_x_left + flatWidth).toFloat(),
                                    0f,
                                    (offset_x_left + flatWidth * 7 / 16).toFloat(),
                                    offset_y_top.toFloat(),
                                    (offset_x_left + flatWidth * 5 / 8).toFloat(),
                                    offset_y_top.toFloat()
                                )
                                path.lineTo((tempBitmapWidth - offset_x_right).toFloat(), offset_y_top.toFloat())
                            }
                            if (k == 1) {
                                path.lineTo((tempBitmapWidth - offset_x_right).toFloat(), (offset_y_top + flatHeight * 3 / 8).toFloat())
                                path.cubicTo((tempBitmapWidth - offset_x_right).toFloat(),
                                    (offset_y_top + flatHeight * 9 / 16).toFloat(),
                                    tempBitmapWidth.toFloat(),
                                    offset_y_top.toFloat(),
                                    tempBitmapWidth.toFloat(),
                                    (offset_y_top + flatHeight / 2).toFloat()
                                )
                                path.cubicTo(
                                    tempBitmapWidth.toFloat(),
                                    (tempBitmapHeight - offset_y_bottom).toFloat(),
                                    (tempBitmapWidth - offset_x_right).toFloat(),
                                    (offset_y_top + flatHeight * 7 / 16).toFloat(),
                                    (tempBitmapWidth - offset_x_right).toFloat(),
                                    (offset_y_top + flatHeight * 5 / 8).toFloat()
                                )
                                path.lineTo((tempBitmapWidth - offset_x_right).toFloat(), (tempBitmapHeight - offset_y_bottom).toFloat())
                            }
                            if (k == 2) {
                                path.lineTo((offset_x_left + flatWidth * 5 / 8).toFloat(), (tempBitmapHeight - offset_y_bottom).toFloat())
                                path.cubicTo(
                                    (offset_x_left + flatWidth * 7 / 16).toFloat(),
                                    (tempBitmapHeight - offset_y_bottom).toFloat(),
                                    (tempBitmapWidth - offset_x_right).toFloat(),
                                    tempBitmapHeight.toFloat(),
                                    (offset_x_left + flatWidth / 2).toFloat(), tempBitmapHeight.toFloat()
                                )
                                path.cubicTo(
                                    offset_x_left.toFloat(),
                                    tempBitmapHeight.toFloat(),
                                    (offset_x_left + flatWidth * 9 / 16).toFloat(),
                                    (tempBitmapHeight - offset_y_bottom).toFloat(),
                                    (offset_x_left + flatWidth * 3 / 8).toFloat(),
                                    (tempBitmapHeight - offset_y_bottom).toFloat()
                                )
                                path.lineTo(offset_x_left.toFloat(), (tempBitmapHeight - offset_y_bottom).toFloat())
                            }
                            if (k == 3) {
                                path.lineTo(offset_x_left.toFloat(), (offset_y_top + flatHeight * 5 / 8).toFloat())
                                path.cubicTo(offset_x_left.toFloat(), (offset_y_top + flatHeight * 7 / 16).toFloat(),
                                    0f,
                                    (tempBitmapHeight - offset_y_bottom).toFloat(),
                                    0f, (offset_y_top + flatHeight / 2).toFloat()
                                )
                                path.cubicTo(
                                    0f,
                                    offset_y_top.toFloat(),
                                    offset_x_left.toFloat(),
                                    (offset_y_top + flatHeight * 9 / 16).toFloat(),
                                    offset_x_left.toFloat(),
                                    (offset_y_top + flatHeight * 3 / 8).toFloat()
                                )
                                path.close()
                            }
                        }
                        // An inward bump runs along the bitmap edge and dips into the piece by a
                        // quarter cell (bumpDepthX or bumpDepthY) at the middle of the side.
                        PuzzlePiece.BumpType.FEMALE_BUMP -> if (k == 0) {
                            path.lineTo((offset_x_left + flatWidth * 3 / 8).toFloat(), 0f)
                            path.cubicTo((offset_x_left + flatWidth * 9 / 16).toFloat(), 0f,
                                offset_x_left.toFloat(), bumpDepthY.toFloat(), (offset_x_left + flatWidth / 2).toFloat(),
                                bumpDepthY.toFloat()
                            )
                            path.cubicTo((offset_x_left + flatWidth).toFloat(), bumpDepthY.toFloat(),
                                (offset_x_left + flatWidth * 7 / 16).toFloat(), 0f,
                                (offset_x_left + flatWidth * 5 / 8).toFloat(), 0f
                            )
                            path.lineTo((tempBitmapWidth - offset_x_right).toFloat(), 0f)
                        } else if (k == 1) {
                            path.lineTo(tempBitmapWidth.toFloat(), (offset_y_top + flatHeight * 3 / 8).toFloat())
                            path.cubicTo(tempBitmapWidth.toFloat(),
                                (offset_y_top + flatHeight * 9 / 16).toFloat(),
                                (tempBitmapWidth - bumpDepthX).toFloat(),
                                offset_y_top.toFloat(),
                                (tempBitmapWidth - bumpDepthX).toFloat(),
                                (offset_y_top + flatHeight / 2).toFloat()
                            )
                            path.cubicTo(
                                (tempBitmapWidth - bumpDepthX).toFloat(),
                                (tempBitmapHeight - offset_y_bottom).toFloat(),
                                tempBitmapWidth.toFloat(),
                                (offset_y_top + flatHeight * 7 / 16).toFloat(),
                                tempBitmapWidth.toFloat(),
                                (offset_y_top + flatHeight * 5 / 8).toFloat()
                            )
                            path.lineTo(tempBitmapWidth.toFloat(), (tempBitmapHeight - offset_y_bottom).toFloat())
                        } else if (k == 2) {
                            path.lineTo((offset_x_left + flatWidth * 5 / 8).toFloat(), tempBitmapHeight.toFloat())
                            path.cubicTo(
                                (offset_x_left + flatWidth * 7 / 16).toFloat(),
                                tempBitmapHeight.toFloat(),
                                (tempBitmapWidth - offset_x_right).toFloat(),
                                (tempBitmapHeight - bumpDepthY).toFloat(),
                                (offset_x_left + flatWidth / 2).toFloat(), (tempBitmapHeight - bumpDepthY).toFloat()
                            )
                            path.cubicTo(
                                offset_x_left.toFloat(),
                                (tempBitmapHeight - bumpDepthY).toFloat(),
                                (offset_x_left + flatWidth * 9 / 16).toFloat(),
                                tempBitmapHeight.toFloat(),
                                (offset_x_left + flatWidth * 3 / 8).toFloat(),
                                tempBitmapHeight.toFloat()
                            )
                            path.lineTo(offset_x_left.toFloat(), tempBitmapHeight.toFloat())
                        } else if (k == 3) {
                            path.lineTo(0f, (offset_y_top + flatHeight * 5 / 8).toFloat())
                            path.cubicTo(0f, (offset_y_top + flatHeight * 7 / 16).toFloat(),
                                bumpDepthX.toFloat(),
                                (tempBitmapHeight - offset_y_bottom).toFloat(),
                                bumpDepthX.toFloat(), (offset_y_top + flatHeight / 2).toFloat()
                            )
                            path.cubicTo(bumpDepthX.toFloat(),
                                offset_y_top.toFloat(),
                                0f,
                                (offset_y_top + flatHeight * 9 / 16).toFloat(),
                                0f, (offset_y_top + flatHeight * 3 / 8).toFloat()
                            )
                            path.close()
                        }
                    }
                }
                val pThick = 8f
                val paint = Paint()
                paint.color = Color.BLACK
                paint.style = Paint.Style.FILL
                // The path is filled first. The SRC_IN mode then draws the cropped picture only
                // where the fill is, so everything outside the piece's outline stays transparent.
                canvas.drawPath(path, paint)
                paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                canvas.drawBitmap(croppedBitmap, 0f, 0f, paint)
                val p1 = Paint()
                p1.color = -2130706433
                p1.style = Paint.Style.STROKE
                p1.strokeWidth = pThick

                canvas.drawPath(path, p1) //for white thick border around pieces
                // selPuzzleBitmap gets only the two outlines, no picture, and is kept as
                // borderPuzzleBitmap.
                selCanvas.drawPath(path,p1);
                val p2 = Paint()
                p2.color = -0x80000000
                p2.style = Paint.Style.STROKE
                p2.strokeWidth = 3f
                canvas.drawPath(path, p2) //the dark thin stroke around pieces
                selCanvas.drawPath(path,p2);
                // The masked bitmap replaces the plain rectangular crop set earlier.
                piece.setImageBitmap(resultBitmap)
                piece.borderPuzzleBitmap = selPuzzleBitmap;
                // Both idNo and the view id equal the row-major index, which matches the piece's
                // position in the returned list.
                piece.idNo = pieceIndex
                piece.id = pieceIndex
                pieceList.add(piece)


                // The next cell starts where this flat cell ends, so bump margins never shift the
                // grid.
                pieceIndex++
                hpos += originalPiceWidth

            }
            vpos += originalPieceHeight


        }
        return pieceList


    }
    /**
     * Runs the setup in a post on helperImage because cutting the pieces needs its laid-out size
     * and image matrix. Each piece gets its own group, which is hidden on the board because it
     * starts in the pieces list.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupJigsawPieces() {
        allPuzzleGroups = ArrayList()
        helperImage.post{
            val pieces = splitImageIntoPieces()
            allPuzzlePieces = pieces
            var groupId = 0

            for (p in pieces) {
                val puzzleGroup = PuzzleGroup(this, groupId++)
                puzzleGroup.layoutParams = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                )
                puzzleGroup.addView(p)
                puzzleGroup.visibility = View.INVISIBLE
                binding.jigsawBoard.addView(puzzleGroup)
                allPuzzleGroups.add(puzzleGroup)
                puzzleGroup.setOnTouchListener(puzzleGroupTouchListener)
            }


            //for rotation
            for (i in allPuzzleGroups.indices) {
                val rotateFlagMode = PreferenceStore.getPreference(this,PreferenceStore.settingsFileName,PreferenceStore.rotatePiecesKey, SettingsFragment.defaultRotate)
                if(rotateFlagMode as Boolean) {
                    val rand = Random()
                    // random rotation in quarter turns
                    val randRotate = rand.nextInt(4) + 1
                    allPuzzleGroups[i].rotation = randRotate * 90f
                    allPuzzleGroups[i].groupRotation = randRotate % 4
                }
            }
            // The target item is scrolled to the start edge of the list.
            smoothScroller  = object : LinearSmoothScroller(this) {
                override fun getVerticalSnapPreference(): Int {
                    return SNAP_TO_START
                }

                override fun getHorizontalSnapPreference(): Int {
                    return SNAP_TO_START
                }
            }
            // The adapter gets a shuffled copy, so the list order is random while allPuzzleGroups
            // stays in idNo order.
            val shuffledGroups = ArrayList(allPuzzleGroups)
            Collections.shuffle(shuffledGroups)
            val shadowView = findCachedView(ResourceIds.shadowView) as ImageView
            piecesListAdapter = PiecesListAdapter(this, shuffledGroups, shadowView)
            binding.piecesList.adapter = piecesListAdapter
            val jigsawPieceLayoutManager = LinearLayoutManager(this)
            // A landscape puzzle gets a vertical pieces list and a portrait puzzle a horizontal
            // one.
            if (puzzleItem.orientation == Puzzle.Orientation.LANDSCAPE) {
                jigsawPieceLayoutManager.orientation = RecyclerView.VERTICAL
            } else {
                jigsawPieceLayoutManager.orientation = RecyclerView.HORIZONTAL
            }
            binding.piecesList.layoutManager = jigsawPieceLayoutManager
            binding.piecesList.setOnDragListener(PiecesListDragListener())
            binding.jigsawBoard.setOnDragListener(
                GamePlayDragListener(
                    this,
                    allPuzzleGroups,
                    piecesListAdapter,
                    puzzleItem
                )
            )
            // Cleared only here, at the end of the posted setup, so the restart button stays
            // inactive until the new pieces exist.
            isSwitchingPuzzle = false
        }
    }

    /**
     * Starts whichever puzzle type is stored. The clock and hint are reset and the board is
     * emptied first, even for the slide game, so no old jigsaw pieces remain.
     */
    private fun loadPuzzle() {
        isSwitchingPuzzle = true
        resetGameState()

        binding.jigsawBoard.removeAllViews()
        if (getPuzzleType() == PuzzleType.SLIDE) {
            jigsawLayout!!.visibility = View.GONE
            binding.slidePuzzleLayout.visibility = View.VISIBLE
            val gridSize = PreferenceStore.getPreference(this,PreferenceStore.settingsFileName,PreferenceStore.puzzleSizeKey,SettingsFragment.defaultPieceMode)
                    as Int
            // Consumes the restored slide board once, then clears it so the next load starts a new
            // board.
            slidePuzzleView.startGame(savedTiles, savedBlankLocation,timerView,puzzleItem, gridSize)
            savedTiles = null
            savedBlankLocation = 1
            isSwitchingPuzzle = false
        } else if (getPuzzleType() == PuzzleType.JIGSAW) {
            jigsawLayout!!.visibility = View.VISIBLE
            binding.slidePuzzleLayout.visibility = View.GONE

            setupJigsawPieces()
        }
    }
    //this will stop and set private variable
    private fun stopAndRecordTimer(): Long {
        // Stops the clock at the solving moment and resets its base so the display keeps showing
        // that time. The value goes into puzzleItem.time, which GameOver receives.
        elapsedTime = SystemClock.elapsedRealtime() - timerView.base
        timerView.stop()
        timerView.base = SystemClock.elapsedRealtime() - elapsedTime
        timerView.invalidate()
        puzzleItem.time = elapsedTime
        return elapsedTime
    }

    /**
     * Stops the clock and keeps the elapsed time. For example, base 10000 read at 25000 gives
     * 15000 ms, and resumeTimer at 40000 sets base 25000 so the display goes on from 15 s.
     */
    private fun pauseTimer() {
        timerView.stop()
        elapsedTime = SystemClock.elapsedRealtime() - timerView.base
    }

    /** The timer stands still while the settings panel or the picture dialog is open. */
    private fun isTimerHeld() = settingsButton.isChecked || fullImageDialog?.isShowing == true

    /**
     * Reloads the slide view's settings and redraws it without restarting the game.
     */
    private fun refreshSlidePuzzleView() {
        slidePuzzleView.loadSettings()
        slidePuzzleView.invalidate()
    }
    /**
     * Keeps the fastest time per category, puzzle index, puzzle type and level. A stored 0 means
     * no time yet. For example, stored 42000 against a new 38000 saves 38000, while a new 45000
     * leaves it alone.
     */
    private fun saveBestTime() {
        val key = AppUtils.puzzleKey(puzzleCategory!!, puzzleItem.index,getPuzzleType(),PreferenceStore.getPreference(this,PreferenceStore.settingsFileName,PreferenceStore.puzzleLevelKey,SettingsFragment.starModeOne)
                as Int)
        val stored = PreferenceStore.getPreference(this,PreferenceStore.resultsFileName,key,0L)
                as Long
        if (stored == 0L || elapsedTime < stored) {
            PreferenceStore.putPreference(this,PreferenceStore.resultsFileName, key, elapsedTime)
        }
    }
    /**
     * Runs after each slide release and each locked jigsaw group. On a solved board it fixes the
     * time, saves the best time and plays a star animation chosen by the level (1 to 4). Its start
     * plays the star sound and its end opens GameOver.
     */
    private fun checkPuzzleCompleted() {

        if (isPuzzleSolved()) {
            stopAndRecordTimer()
            saveBestTime()

            (findCachedView(ResourceIds.starsAnimation) as LottieAnimationView?)!!.bringToFront()
            val starMode = PreferenceStore.getPreference(this,PreferenceStore.settingsFileName,PreferenceStore.puzzleLevelKey,SettingsFragment.starModeOne) as Int
            when (starMode) {
                1 -> (findCachedView(ResourceIds.starsAnimation) as LottieAnimationView?)!!.setAnimation("one_star_animation.json")
                2 ->                             (findCachedView(ResourceIds.starsAnimation) as LottieAnimationView?)!!.setAnimation("two_stars_animation.json")
                3 ->                             (findCachedView(ResourceIds.starsAnimation) as LottieAnimationView?)!!.setAnimation("three_stars_animation.json")
                4 ->                             (findCachedView(ResourceIds.starsAnimation) as LottieAnimationView?)!!.setAnimation("four_stars_animation.json")
                else -> {}
            }
            (findCachedView(ResourceIds.starsAnimation) as LottieAnimationView?)!!.addAnimatorListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    AppUtils.playSound(soundPool, starSound, this@GamePlayActivity)
                }

                override fun onAnimationEnd(animation: Animator) {
                    openGameOver()
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            (findCachedView(ResourceIds.starsAnimation) as LottieAnimationView?)!!.playAnimation()
        }
    }
    /**
     * Rebuilds the base from the kept elapsed time so the count continues instead of jumping over
     * the paused span.
     */
    private fun resumeTimer() {
        timerView.base = SystemClock.elapsedRealtime() - elapsedTime
        timerView.start()

    }

    /**
     * Reads the image matrix's scale to get the picture's drawn size, and places it with equal
     * margins on both sides. For example, a 1000 x 1000 picture at scale 1.44 in a 1080 x 1440
     * view is 1440 x 1440 with left -180 and top 0. With an unusable scale it falls back to 1 and
     * reports to Crashlytics. With an unmeasured view the offsets stay 0.
     */
    private fun getImageBounds(imageView: ImageView): IntArray {
        val values = FloatArray(9)
        imageView.imageMatrix.getValues(values)
        val scaleX = values[Matrix.MSCALE_X]
        val scaleY = values[Matrix.MSCALE_Y]
        val drawable = imageView.drawable
        val intrinsicWidth = drawable.intrinsicWidth
        val intrinsicHeight = drawable.intrinsicHeight
        var scaledWidth: Int;
        var scaledHeight: Int;
        if(scaleX > 0 && scaleY > 0 ) {
            scaledWidth = Math.round(intrinsicWidth * scaleX)
            scaledHeight = Math.round(intrinsicHeight * scaleY)
        }else{
            scaledWidth = Math.round(intrinsicWidth * 1f)
            scaledHeight = Math.round(intrinsicHeight * 1f)

            FirebaseCrashlytics.getInstance()
                    .recordException(Exception("scaleX or scaleY <= 0")) ;
        }
        val imgWidth = imageView.width
        val imgHeight = imageView.height
        var top = 0;
        var left=0;
        if(imgWidth !=0 && imgHeight !=0) {
            top = (imgHeight - scaledHeight) / 2
            left = (imgWidth - scaledWidth) / 2
        }
        return intArrayOf(left, top, scaledWidth, scaledHeight)
    }
    /**
     * The stored name must match a PuzzleType constant, because valueOf throws on any other name.
     */
    private fun getPuzzleType(): PuzzleType {
        val name = PreferenceStore.getPreference(this,PreferenceStore.settingsFileName,PreferenceStore.puzzleTypeKey,SettingsFragment.defaultPuzzleType.toString())
                as String
        return PuzzleType.valueOf(name)
    }

    /**
     * Sends the puzzle and the level to GameOver, then finishes so Back cannot return to the
     * solved board.
     */
    private fun openGameOver() {
        val gameOver = Intent(applicationContext, GameOver::class.java)
            .putExtra(Puzzle.extraKey, puzzleItem)
        val levelCompleted = PreferenceStore.getPreference(this,PreferenceStore.settingsFileName,PreferenceStore.puzzleLevelKey,SettingsFragment.starModeOne)
            as Int
        startActivity(gameOver.putExtra("LevelCompleted", levelCompleted))
        finish()
    }
    /**
     * Returns the cached view when there is one, otherwise looks it up and caches it if found.
     */
    fun findCachedView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById<View?>(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }
    @SuppressLint("ClickableViewAccessibility")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        if (savedInstanceState != null) {


            if (savedInstanceState.getParcelableArrayList<Puzzle>("PuzzleArrayList") != null) {

                BaseApplication.puzzleList = savedInstanceState.getParcelableArrayList("PuzzleArrayList")!!
            }
            var puzzle = savedInstanceState.getParcelable<Puzzle>(Puzzle.extraKey)

            if (puzzle == null) {
                val puzzles =  BaseApplication.puzzleList
                val index = PreferenceStore.getPreference(this,PreferenceStore.settingsFileName,PreferenceStore.indexStartedKey,PuzzleCategory.CATEGORY1.ordinal)
                        as Int
                puzzle = puzzles[index]

            }
            puzzleItem = puzzle




            elapsedTime = savedInstanceState.getLong("time")
            val restored =
                savedInstanceState.getParcelableArray(PuzzleTile.getTilesKey())
            if (restored != null) {
                savedTiles = arrayOfNulls(restored.size)

                // Each restored element is cast with as?, so an element that is not a PuzzleTile
                // becomes null.
                for (i in restored.indices) savedTiles!![i] = restored[i] as? PuzzleTile

                savedBlankLocation = savedInstanceState.getInt("blank_first")
            } else {
                savedTiles = null
                savedBlankLocation = 1
            }
            isSettingsOpen = savedInstanceState.getBoolean(FRAGMENT_STATE_KEY)
            settingsFragment =
                supportFragmentManager.findFragmentById(R.id.fragment_settings) as SettingsFragment?

        } else {
            var puzzle = intent.getParcelableExtra<Puzzle>(Puzzle.extraKey)

            if (puzzle == null) {

                val puzzles =  BaseApplication.puzzleList
                val index = PreferenceStore.getPreference(this,PreferenceStore.settingsFileName,PreferenceStore.indexStartedKey,PuzzleCategory.CATEGORY1.ordinal)
                        as Int
                puzzle = puzzles[index]
            }
            puzzleItem = puzzle

            savedTiles = null
            savedBlankLocation = 1
        }

        // The orientation is locked to the puzzle's before the layout is inflated.
        requestedOrientation = if (puzzleItem.orientation == Puzzle.Orientation.LANDSCAPE) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }


        binding = ActivityGamePlayBinding.inflate(layoutInflater)
        setContentView(binding.root)
        BaseApplication.loadInterstitial(this)


        puzzleCategory = puzzleItem.category

        puzzleBitmap = BitmapFactory.decodeResource(resources, puzzleItem.imageResId)

        // Two simultaneous streams on the music stream, and each load returns the id that
        // playSound later uses.
        soundPool = SoundPool(2, AudioManager.STREAM_MUSIC, 0)
        slideClickSound = soundPool!!.load(this, R.raw.slide_click, 0)
        jigsawClickSound = soundPool!!.load(this, R.raw.jigsaw_click, 0)
        jigsawRotateSound = soundPool!!.load(this, R.raw.jigsaw_rotate, 0)
        starSound = soundPool!!.load(this, R.raw.star, 0)

        helperImage = findViewById(R.id.helper_image)
        jigsawLayout = findViewById<ViewGroup>(R.id.main_jigsaw_puzzle_layout)
        slidePuzzleView  = findViewById(R.id.slide_puzzle_view)
        timerView  = findViewById(R.id.timer_view)
        btnShowImage = findViewById(R.id.btn_show_image)
        settingsButton = findViewById(R.id.btn_settings)

        // Set before setupListeners, so restoring the checked state fires no listener and starts
        // no second fragment transaction.
        settingsButton.isChecked = isSettingsOpen

        setupListeners()

        isNumbersEnabled = PreferenceStore.getPreference(this,PreferenceStore.settingsFileName,PreferenceStore.showNumbersKey,SettingsFragment.defaultNumbers)
                as Boolean
        isSoundEnabled = PreferenceStore.getPreference(this,PreferenceStore.settingsFileName,PreferenceStore.soundKey,true)
                as Boolean


        // The picture must be in helperImage before loadPuzzle, because the posted jigsaw setup
        // cuts pieces from its drawable.
        helperImage.setImageBitmap(puzzleBitmap)
        loadPuzzle()
        // loadPuzzle starts the clock at zero; a recreated game goes on from its saved time.
        savedInstanceState?.let { elapsedTime = it.getLong("time") }


    }

    /**
     * With settings open, Back only unchecks the button, and its listener closes the panel.
     * Otherwise an interstitial may be shown first, and in that case the real Back and finish
     * happen in the ad callback after it is dismissed or fails to show.
     */
    override fun onBackPressed() {

        if (isSettingsOpen) {
            settingsButton.isChecked = false
        } else {
            AppUtils.incrementBackToMainCount(this)
            if (BaseApplication.showInterstitialIfNeeded(this) == true) {

                val interstitialAd = BaseApplication.interstitialAd
                if (interstitialAd != null) {
                    interstitialAd.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            // Called when fullscreen content is dismissed.
                            super.onAdDismissedFullScreenContent()
                            BaseApplication.interstitialAd = null

                            // Execute whatever the original back button did
                            super@GamePlayActivity.onBackPressed()
                            finish()
                        }

                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            // Called when fullscreen content failed to show.
                            super.onAdFailedToShowFullScreenContent(adError)
                            BaseApplication.interstitialAd = null

                            // Execute whatever the original back button did
                            super@GamePlayActivity.onBackPressed()
                            finish()
                        }
                    }
                }
            } else {
                super.onBackPressed()
                finish()
            }
        }
    }
    /**
     * Frees the loaded sounds when the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Release SoundPool resources
        soundPool!!.release()

    }

    override fun onPause() {
        super.onPause()
        // A solved puzzle keeps the time fixed by stopAndRecordTimer, a paused one that of
        // pauseTimer.
        if (!isPuzzleSolved() && !isTimerHeld()) {
            elapsedTime = SystemClock.elapsedRealtime() - timerView.base
        }
        // While settings is open the clock is already stopped.
        if (!settingsButton.isChecked) {
            timerView.stop()
        }
    }

    /**
     * Only logs. All restoring is done in onCreate from the same bundle.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        Log.d(TAG, "onRestoreInstanceState: Variables are restored")
    }


    /**
     * The clock runs only for an unsolved puzzle with no panel or dialog open. A solved one is
     * rebuilt from the recorded time and stopped, so its display stays frozen.
     */
    public override fun onResume() {
        super.onResume()

        if (!isTimerHeld()) {
            resumeTimer()
        }
        slidePuzzleView.loadSettings()
        timerView.base = SystemClock.elapsedRealtime() - elapsedTime
        if (!isPuzzleSolved() && !isTimerHeld()) timerView.start() else timerView.stop()
    }

    /**
     * The keys match those read back in onCreate. In jigsaw mode the slide view's tiles may be
     * absent, and onCreate then uses no saved board.
     */
    public override fun onSaveInstanceState(outState: Bundle) {
        Log.d(TAG, "onSaveInstanceState: ")
        outState.putLong("time", elapsedTime)
        outState.putBoolean(FRAGMENT_STATE_KEY, isSettingsOpen)
        outState.putParcelable(Puzzle.extraKey, puzzleItem)
        outState.putParcelableArrayList("PuzzleArrayList",  BaseApplication.puzzleList)
        outState.putParcelableArray(PuzzleTile.getTilesKey(), slidePuzzleView.mTiles)
        outState.putInt("blank_first", slidePuzzleView.mBlankLocation)
        super.onSaveInstanceState(outState)
    }

    /**
     * Only shows or hides the timer. The clock keeps counting either way.
     */
    override  fun onTimeChanged(enabled: Boolean) {
        if (enabled) {
            timerView.visibility = View.VISIBLE
        } else {
            timerView.visibility = View.INVISIBLE
        }
    }

    /**
     * Any settings changed while the panel was open are applied here with a single reload.
     */
    override fun onCloseRequested() {
        settingsButton.isChecked = false
        if (needsReload) {
            needsReload = false
            loadPuzzle()
        }
    }
    /**
     * The following callbacks only mark the puzzle for rebuilding, which onCloseRequested does
     * when the panel closes.
     */
    override fun onPuzzleTypeChanged(newType: PuzzleType) {
        needsReload = true
    }
    override fun onPieceModeSaved(p: Int) {
        needsReload = true
    }
    /**
     * Only a fully On hint is hidden. The Half state stays visible.
     */
    fun hideHelperImage(){
        if (btnShowImage.tag as Int == hintStateOn) {
            btnShowImage.tag = hintStateOff
            helperImage.visibility = View.INVISIBLE
            btnShowImage.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.outline_visibility_24_0
                )
            )
        }
    }
    override fun onSoundChanged(enabled: Boolean) {
    }

    override fun onRotateChanged(enabled: Boolean) {
        needsReload = true
    }

    /**
     * The numbers setting applies at once by refreshing the slide view, without a reload.
     */
    override fun onNumbersChanged(enabled: Boolean) {
        refreshSlidePuzzleView()
    }

    override fun onProgressReset() {
        needsReload = true
    }
    /** A piece lies loose on the board when it is neither placed nor still hidden in the pieces list. */
    private fun isLooseOnBoard(piece: PuzzlePiece) = !piece.placed && (piece.parent as View).visibility == View.VISIBLE

    /**
     * Called after each release of a group. Only an upright group (groupRotation 0) tries to join.
     * Each piece checks its left, top, right and bottom neighbour by idNo arithmetic: minus 1,
     * minus gridSize, plus 1 and plus gridSize. Neighbours are joined only when they are loose and
     * upright. At most one join happens per release, because each success breaks out of the piece
     * loop. The group then locks if every piece is at home.
     */
    fun snapGroup(activeGroup: PuzzleGroup,snapTolerance: Double,layoutParams: RelativeLayout.LayoutParams){
        if (activeGroup.groupRotation == 0) {
            for (piece in activeGroup.grouppedPieces) {
                if (piece.col != 0 && !piece.connectedLeft) {
                    val leftPieceIndex = piece.idNo - 1
                    if (leftPieceIndex >= 0 && leftPieceIndex < allPuzzlePieces!!.size) {
                        val leftPiece: PuzzlePiece = allPuzzlePieces!![leftPieceIndex]
                        // Neighbours already placed on the board, or still hidden in the list,
                        // are skipped here.
                        if (isLooseOnBoard(leftPiece)) {
                            // Compares this piece's flat left edge (bitmap left plus its left bump
                            // margin) with the neighbour's flat right edge, both in board
                            // coordinates. For example, edges at 403 and 400 differ by 3 and join
                            // if the tolerance is larger.
                            val xDiff = (piece.left + activeGroup.left
                                    + piece.offsetXLeft) - (leftPiece.left + (leftPiece.parent as ViewGroup).left +
                                    leftPiece.pieceWidth - leftPiece.offsetXRight)
                            val yDiff = (piece.top + activeGroup.top + piece.offsetYTop) -
                                    (leftPiece.top + (leftPiece.parent as ViewGroup).top +
                                            leftPiece.offsetYTop)
                            Log.d("STOP_MOVE_CONNECT_LEFT", "xdiff: " + abs(xDiff) + " yDiff: " + abs(yDiff))
                            if (abs(xDiff) <= snapTolerance && abs(yDiff) <= snapTolerance && (leftPiece.parent as PuzzleGroup).groupRotation == 0) {
                                Log.d("STOP_MOVE_CREATED", "------------------>")
                                piece.connectedLeft = true
                                leftPiece.connectedRight = true
                                (leftPiece.parent as PuzzleGroup).mergeWith(activeGroup)
                                AppUtils.playSound(soundPool, jigsawClickSound, this)
                                break
                            }
                        }
                    }
                }
                if (piece.row != 0 && !piece.connectedTop) {
                    val topPieceIndex =
                        piece.idNo - PreferenceStore.getPreference(this,PreferenceStore.settingsFileName,PreferenceStore.puzzleSizeKey,SettingsFragment.defaultPieceMode) as Int

                    if (topPieceIndex >= 0 && topPieceIndex < allPuzzlePieces!!.size) {
                        val topPiece: PuzzlePiece = allPuzzlePieces!![topPieceIndex]
                        if (isLooseOnBoard(topPiece)) {
                            val xDiff = (piece.left + activeGroup.left
                                    + piece.offsetXLeft) - (topPiece.left + (topPiece.parent as ViewGroup).left
                                    + topPiece.offsetXLeft)
                            val yDiff = (piece.top + activeGroup.top + piece.offsetYTop) -
                                    (topPiece.top + (topPiece.parent as ViewGroup).top +
                                            topPiece.pieceHeight - topPiece.offsetYBottom)
                            Log.d("STOP_MOVE_CONNECT_TOP", "xdiff: " + abs(xDiff) + " yDiff: " + abs(yDiff))
                            if (abs(xDiff) <= snapTolerance && abs(yDiff) <= snapTolerance && (topPiece.parent as PuzzleGroup).groupRotation == 0) {
                                Log.d("STOP_MOVE_CREATED", "------------------>")
                                piece.connectedTop = true
                                topPiece.connectedBottom = true
                                (topPiece.parent as PuzzleGroup).mergeWith(activeGroup)
                                AppUtils.playSound(soundPool, jigsawClickSound, this)
                                break
                            }
                        }
                    }
                }
                // A piece in the last column has no right neighbour, and one in the last row has
                // no bottom neighbour.
                if (piece.col != PreferenceStore.getPreference(this,PreferenceStore.settingsFileName,PreferenceStore.puzzleSizeKey,SettingsFragment.defaultPieceMode) as Int - 1 && !piece.connectedRight) {
                    val rightPieceIndex = piece.idNo + 1
                    if (rightPieceIndex >= 0 && rightPieceIndex < allPuzzlePieces!!.size) {
                        val rightPiece: PuzzlePiece = allPuzzlePieces!![rightPieceIndex]
                        if (isLooseOnBoard(rightPiece)) {
                            val xDiff = (piece.left + activeGroup.left
                                    + piece.pieceWidth - piece.offsetXRight) - (rightPiece.left + (rightPiece.parent as ViewGroup).left +
                                    rightPiece.offsetXLeft)
                            val yDiff = (piece.top + activeGroup.top + piece.offsetYTop) -
                                    (rightPiece.top + (rightPiece.parent as ViewGroup).top +
                                            rightPiece.offsetYTop)
                            Log.d("STOP_MOVE_CONNECT_RIGHT", "xdiff: " + abs(xDiff) + " yDiff: " + abs(yDiff))
                            if (abs(xDiff) <= snapTolerance && abs(yDiff) <= snapTolerance && (rightPiece.parent as PuzzleGroup).groupRotation == 0) {
                                Log.d("STOP_MOVE_CREATED", "------------------>")
                                piece.connectedRight = true
                                rightPiece.connectedLeft = true
                                activeGroup.mergeWith((rightPiece.parent as PuzzleGroup))
                                AppUtils.playSound(soundPool, jigsawClickSound, this)
                                break
                            }
                        }
                    }
                }
                if (piece.row != PreferenceStore.getPreference(this,PreferenceStore.settingsFileName,PreferenceStore.puzzleSizeKey,SettingsFragment.defaultPieceMode) as Int - 1 && !piece.connectedBottom) {
                    val bottomPieceIndex =
                        piece.idNo + PreferenceStore.getPreference(this,PreferenceStore.settingsFileName,PreferenceStore.puzzleSizeKey,SettingsFragment.defaultPieceMode) as Int

                    if (bottomPieceIndex >= 0 && bottomPieceIndex < allPuzzlePieces!!.size) {
                        val bottomPiece: PuzzlePiece = allPuzzlePieces!![bottomPieceIndex]
                        if (isLooseOnBoard(bottomPiece)) {
                            val xDiff = (piece.left + activeGroup.left
                                    + piece.offsetXLeft) - (bottomPiece.left + (bottomPiece.parent as ViewGroup).left +
                                    bottomPiece.offsetXLeft)
                            val yDiff = (piece.top + activeGroup.top + piece.pieceHeight -
                                    piece.offsetYBottom) - (bottomPiece.top + (bottomPiece.parent as ViewGroup).top +
                                    bottomPiece.offsetYTop)
                            Log.d("STOP_MOVE_CONNECT_BOTT", "xdiff: " + abs(xDiff) + " yDiff: " + abs(yDiff))
                            if (abs(xDiff) <= snapTolerance && abs(yDiff) <= snapTolerance && (bottomPiece.parent as PuzzleGroup).groupRotation == 0) {
                                Log.d("STOP_MOVE_CREATED", "------------------>")
                                piece.connectedBottom = true
                                bottomPiece.connectedTop = true
                                activeGroup.mergeWith((bottomPiece.parent as PuzzleGroup))
                                AppUtils.playSound(soundPool, jigsawClickSound, this)
                                break
                            }
                        }
                    }
                }
            }
        }

        //now STOP_MOVE
        var isAtHome = true

        // The group is at home only if every piece lies within the tolerance of its home xCoord
        // and yCoord and the group is upright. The first piece that fails ends the test.
        for (piece in activeGroup.grouppedPieces) {
            val xDiff = abs(piece.xCoord - (layoutParams.leftMargin + piece.left))
            val yDiff = abs(piece.yCoord - (layoutParams.topMargin + piece.top))
            if (!(xDiff <= snapTolerance && yDiff <= snapTolerance && activeGroup.groupRotation == 0)) {
                isAtHome = false
                break
            }
        }


        if (isAtHome) {
            // Locking also needs activeGroup.hasAdjacentPiece to return true for the current
            // pieces.
            if (activeGroup.hasAdjacentPiece(allPuzzlePieces!!)) {
                activeGroup.canMove = false
                // The pieces are copied first, then the group is emptied. addView throws for a
                // view that still has a parent, so they must be detached before being put directly
                // on the board.
                val pList: MutableList<PuzzlePiece> = ArrayList()
                for (p in activeGroup.grouppedPieces) pList.add(p)
                activeGroup.removeAllViews()
                for (p in pList) {
                    binding.jigsawBoard.addView(p)
                    // Each piece is pinned at its home margins, marked placed, and sent under the
                    // loose groups. The group is set so it can no longer move, and isPuzzleSolved
                    // counts the placed flags.
                    p.placed = true
                    val params = p.layoutParams as RelativeLayout.LayoutParams
                    params.leftMargin = p.xCoord
                    params.topMargin = p.yCoord
                    p.layoutParams = params
                    bringViewToBack(p)
                }

                AppUtils.playSound(soundPool, jigsawClickSound, this)
                checkPuzzleCompleted()
            }
        }
    }
    /**
     * Private keys shared by logging and by the settings-panel flag in the state bundle.
     */
    companion object {
        private const val TAG = "GamePlayActivity"
        private const val FRAGMENT_STATE_KEY = "state_of_fragment"
    }
}
