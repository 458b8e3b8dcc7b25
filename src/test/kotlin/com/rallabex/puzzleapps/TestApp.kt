package com.rallabex.puzzleapps

import android.content.Intent
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieTask
import com.rallabex.animalgamesforkidspuzzles.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import puzzle.PreferenceStore
import java.util.concurrent.Executor

/* Shared by the game tests: the app's preference files and opening a puzzle from the list. */

internal val app get() = RuntimeEnvironment.getApplication()
internal fun settings() = app.getSharedPreferences(PreferenceStore.settingsFileName, 0)
internal fun results() = app.getSharedPreferences(PreferenceStore.resultsFileName, 0)

/** Builds MainActivity, taps puzzle [index] in its list as a user would, and returns the intent that opens its game. */
internal fun tapPuzzle(index: Int): Intent {
    LottieTask.EXECUTOR = Executor { it.run() }
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val list = main.findViewById<RecyclerView>(R.id.puzzleRecycler)
    list.scrollToPosition(index)
    shadowOf(Looper.getMainLooper()).idle()
    list.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
    return shadowOf(main).nextStartedActivity
}
