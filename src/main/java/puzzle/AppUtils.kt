/*
 * Holds app-wide helpers in one object that keeps no state of its own: rate and reward dialogs,
 * store-page launching, banner ads, sound playback, time and pixel conversion, bitmap rotation and
 * puzzle keys. Counters and flags are stored through PreferenceStore in the settings file, so
 * every screen shares them. maybeShowRateDialog advances a counter and sometimes opens the rate
 * dialog. That dialog's Yes button reuses openStorePage, and both of its answers write the rated
 * flag.
 */
package puzzle

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.SoundPool
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.rallabex.animalgamesforkidspuzzles.R

object AppUtils {
    private const val marketUrlPrefix = "market://details?id="
    private const val webUrlPrefix = "https://play.google.com/store/apps/details?id="
    private const val marketDeveloperPrefix = "market://developer?id="
    private const val webDeveloperPrefix = "https://play.google.com/store/apps/developer?id="
    private const val developerQuery = "Sample%20Studio"

    /**
     * Buttons are looked up only after show(), because until then the dialog's content view is not
     * installed and findViewById returns null. A button that is not found simply gets no listener.
     * Any exception goes to Crashlytics instead of reaching the caller.
     */
    private fun showRateDialog(context: Context) {
        try {
            val builder = MaterialAlertDialogBuilder(context, R.style.RoundedMaterialAlertDialog)
            builder.setView(R.layout.dialog_rate)
            val alertDialog = builder.create()

            alertDialog.show()

            val btnNotNow = alertDialog.findViewById<Button>(R.id.btnNotNow)
            if (btnNotNow != null) {
                btnNotNow.setOnClickListener { view: View -> dismissDialog(alertDialog, view) }
            }

            val btnNo = alertDialog.findViewById<LinearLayout>(R.id.btnNo)
            if (btnNo != null) {
                btnNo.setOnClickListener { view: View -> onRateLaterClick(context, alertDialog, view) }
            }

            val btnYes = alertDialog.findViewById<LinearLayout>(R.id.btnYes)
            if (btnYes != null) {
                btnYes.setOnClickListener { view: View -> onRateYesClick(context, alertDialog, view) }
            }

        } catch (ex: Exception) {
            FirebaseCrashlytics.getInstance().recordException(ex)
        }
    }

    private fun dismissDialog(alertDialog: AlertDialog, view: View) {
        alertDialog.dismiss()
    }

    /**
     * Despite the later-style name, this stores appRatedKey as true before dismissing, the same as
     * the Yes path; only Not now leaves the flag alone.
     */
    private fun onRateLaterClick(
        context: Context,
        alertDialog: AlertDialog,
        view: View
    ) {
        PreferenceStore.putPreference(
            context,
            PreferenceStore.settingsFileName,
            PreferenceStore.appRatedKey,
            true
        )
        alertDialog.dismiss()
    }

    /**
     * Splits milliseconds with integer division and remainders, and leaves out the hours field
     * when it is zero. Example: 3,725,000 ms is 3725 s, which gives 5 s, 2 min and 1 h, so
     * "01:02:05". 125,000 ms gives "02:05". Hours wrap at 24 because of the modulo.
     */
    fun formatTime(time: Long): String {
        val totalSeconds = time / 1000
        val seconds = totalSeconds % 60
        val minutes = time / (1000 * 60) % 60
        val hours = time / (1000 * 60 * 60) % 24

        return if (hours > 0) {
            String.format("%02d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format("%02d:%02d", minutes, seconds)
        }
    }

    /**
     * Uses the system display density and truncates: at density 2.75, 10 dp is 27.5 and returns
     * 27.
     */
    fun dpToPx(dp: Int): Int {
        return (dp * Resources.getSystem().displayMetrics.density).toInt()
    }

    fun getBackToMainCount(context: Context): Int {
        // A missing value, or one that is not an Int, reads as 0 through the safe cast.
        return PreferenceStore.getPreference(context, PreferenceStore.settingsFileName, PreferenceStore.backToMainActivityCountKey, 0) as? Int ?: 0
    }

    fun getWebUrlPrefix(): String {
        return webUrlPrefix
    }

    fun incrementBackToMainCount(context: Context) {
        val count = getBackToMainCount(context)
        PreferenceStore.putPreference(
            context, PreferenceStore.settingsFileName,
            PreferenceStore.backToMainActivityCountKey, count + 1
        )
    }

    private fun onRateYesClick(
        context: Context,
        alertDialog: AlertDialog,
        view: View
    ) {
        val appPackageName = context.packageName
        openStorePage(context, appPackageName)
        PreferenceStore.putPreference(
            context,
            PreferenceStore.settingsFileName,
            PreferenceStore.appRatedKey,
            true
        )
        alertDialog.dismiss()
    }

    fun isSoundEnabled(context: Context): Boolean {
        // Defaults to true when nothing is stored, so sound stays on until it is turned off.
        return (PreferenceStore.getPreference(context, PreferenceStore.settingsFileName, PreferenceStore.soundKey, true) as Boolean)
    }

    fun loadBannerAd(bannerAdView: AdView, activity: Activity) {
        val extras = Bundle()
        extras.putString("npa", "1")
        val request = AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()

        bannerAdView.loadAd(request)

        // Fixes the view height to the standard banner height in pixels for this activity, so the
        // space is reserved while the ad loads.
        val adParams = bannerAdView.layoutParams
        adParams.height = AdSize.BANNER.getHeightInPixels(activity)
        bannerAdView.layoutParams = adParams

        // hide the banner when the ad fails to load
        bannerAdView.adListener = object : AdListener() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                super.onAdFailedToLoad(adError)
                bannerAdView.visibility = View.GONE
            }
        }
    }

    fun openStorePage(context: Context, packageName: String) {
        try {
            // Tries the market: scheme first. If no activity handles it, ActivityNotFoundException
            // switches to the web URL, and if that also fails the call returns quietly. NEW_TASK
            // is needed because the context given may not be an Activity.
            var marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse(marketUrlPrefix + packageName))
            marketIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(marketIntent)
        } catch (anfe: ActivityNotFoundException) {
            try {
                var webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(webUrlPrefix + packageName))
                webIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(webIntent)
            } catch (anfe: ActivityNotFoundException) {
                // even a browser is not found
            }
        }
    }

    fun playSound(soundPool: SoundPool?, soundID: Int, context: Context) {
        if (isSoundEnabled(context)) {
            if (soundPool != null) {
                // Plays at full volume on both channels, with priority 0, no loop and normal rate.
                // Nothing plays when sound is off or the pool is null.
                soundPool.play(soundID, 1f, 1f, 0, 0, 1f)
            }
        }
    }

    fun maybeShowRateDialog(context: Context) {
        val rateCount = (PreferenceStore.getPreference(context, PreferenceStore.settingsFileName,
            PreferenceStore.rateCountKey, 0) as Int)

        // The count is checked before it is incremented. Stored counts 0, 3 and 6 show the dialog,
        // while 1, 2, 4 and 5 do not, so the very first call shows it.
        if (rateCount % 3 == 0) {
            // show rate dialog every third time
            showRateDialog(context)
        }
        PreferenceStore.putPreference(context, PreferenceStore.settingsFileName,
            PreferenceStore.rateCountKey, rateCount + 1)
    }

    fun resetBackToMainCount(context: Context) {
        PreferenceStore.putPreference(
            context, PreferenceStore.settingsFileName,
            PreferenceStore.backToMainActivityCountKey, 0
        )
    }

    /**
     * PuzzleType is an enum and adds its constant name. Index 3, JIGSAW and level 2 append
     * _3_JIGSAW_2 after the category's toString().
     */
    fun puzzleKey(puzzleCategory: PuzzleCategory, puzzleIndex: Int, puzzleType: PuzzleType, puzzleLevel: Int): String {
        // as the puzzle key, we use a combination of all 4 parameters,
        // with a _ in between
        return puzzleCategory.toString() + "_" + puzzleIndex + "_" + puzzleType + "_" + puzzleLevel
    }

    /**
     * Returns a new bitmap sized to the rotated bounds; for example, 90 degrees turns 200x100 into
     * 100x200. The final true turns on filtering for smoother edges.
     */
    fun rotateBitmap(bInput: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix()
        matrix.setRotate(degrees)

        // recreate the new Bitmap
        return Bitmap.createBitmap(bInput, 0, 0, bInput.width, bInput.height, matrix, true)
    }

    /**
     * Not cancelable, so back presses and outside touches do nothing and only the two buttons
     * close it. Yes dismisses the dialog first and then runs onDialogYes.
     */
    fun showRewardDialog(context: Context, onDialogYes: () -> Unit) {
        val builder = MaterialAlertDialogBuilder(context, R.style.RoundedMaterialAlertDialog)
        builder.setView(R.layout.dialog_reward)
        builder.setCancelable(false)

        val alertDialog = builder.create()
        alertDialog.show()

        val btnYes = alertDialog.findViewById<Button>(R.id.btnYes)
        if (btnYes != null) {
            btnYes.setOnClickListener { view: View ->
                onRewardYesClick(alertDialog, onDialogYes, view)
            }
        }

        val btnNotNow = alertDialog.findViewById<Button>(R.id.btnNotNow)
        if (btnNotNow != null) {
            btnNotNow.setOnClickListener { view: View ->
                onRewardNotNowClick(alertDialog, view)
            }
        }
    }

    private fun onRewardYesClick(
        alertDialog: AlertDialog,
        onDialogYes: () -> Unit, view: View
    ) {
        alertDialog.dismiss()
        onDialogYes()
    }

    private fun onRewardNotNowClick(
        alertDialog: AlertDialog,
        view: View
    ) {
        alertDialog.dismiss()
    }
}
