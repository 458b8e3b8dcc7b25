/*
 * Holds app-wide state that the activities share: the current puzzle list and one cached
 * interstitial ad. onCreate reads the saved category index from PreferenceStore, turns it into a
 * PuzzleCategory and passes it to MainActivity.loadPuzzles, so the list is filled at startup.
 * loadInterstitial caches a single interstitial in the companion. showInterstitialIfNeeded plays
 * that ad only on even back-to-main counts kept by AppUtils, and leaves clearing the cache to the
 * caller's ad callback. Of the activity lifecycle callbacks implemented here, only
 * onActivityStarted does work: it records the started activity unless an app-open ad is reported
 * as showing.
 */
package com.rallabex.puzzleapps

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.rallabex.animalgamesforkidspuzzles.R
import puzzle.AppUtils
import puzzle.PreferenceStore
import puzzle.PuzzleCategory
import puzzle.Puzzle

class BaseApplication : Application(), Application.ActivityLifecycleCallbacks {
    /**
     * Holds the app-open ad slot; clearAd empties it for resetAds, and isShowing is what
     * onActivityStarted checks.
     */
    private inner class AppOpenAdManager {
        private var appOpenAd: AppOpenAd? = null
        private var showingAd = false
        fun clearAd() {
            appOpenAd = null
        }

        val isShowing: Boolean
            get() = showingAd
    }

    /**
     * Assigned in onCreate, so resetAds or onActivityStarted called before that would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var appOpenAdManager: AppOpenAdManager
    /**
     * The most recently started activity, updated only while no app-open ad is showing.
     */
    private var currentActivity: Activity? = null
    /**
     * Dropping the cached interstitial and resetting the back-to-main count restarts the
     * every-second-time cycle in showInterstitialIfNeeded.
     */
    fun resetAds() {
        interstitialAd = null
        AppUtils.resetBackToMainCount(this)
        appOpenAdManager.clearAd()
    }

    override fun onActivityStarted(activity: Activity) {
        // While an app-open ad is reported as showing, the activity recorded earlier is kept.
        if (!appOpenAdManager.isShowing) {
            currentActivity = activity
        }
    }

    override fun onActivityStopped(activity: Activity) {}
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // No op.
    }

    override fun onActivityResumed(activity: Activity) {
        // No op.
    }

    override fun onActivityPaused(activity: Activity) {
        // No op.
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // No op.
    }

    override fun onActivityDestroyed(activity: Activity) {
        // No op.
    }

    /** Keeps the loaded interstitial for showInterstitialIfNeeded, and drops it when loading fails. */
    private class InterstitialLoadCallback : InterstitialAdLoadCallback() {
        override fun onAdLoaded(ad: InterstitialAd) {
            interstitialAd = ad
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            Log.d("BaseApplication", "Interstitial failed to load: ${error.message}")
            interstitialAd = null
        }
    }

    companion object {
        /**
         * The shared puzzle list for the current category; GameOver indexes into it for the next
         * puzzle and restores it from saved state.
         */
        var puzzleList = ArrayList<Puzzle>()
        /**
         * The single cached interstitial; null means none has loaded yet or it has been used up.
         */
        var interstitialAd: InterstitialAd? = null

        fun loadInterstitial(context: Context) {
            // A loaded ad blocks a new request, but a request still in flight does not, because
            // the field stays null until onAdLoaded runs.
            if (interstitialAd != null) {
                Log.d("BaseApplication", "Interstitial is not null, aborting load...")
                return
            }
            val extras = Bundle()
            // Passing npa set to 1 through the AdMob adapter extras asks for non-personalized ads.
            extras.putString("npa", "1")
            val adRequest = AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                .build()
            // The result arrives asynchronously in InterstitialLoadCallback, which either stores
            // the ad in the companion field or clears it.
            InterstitialAd.load(
                context,
                context.getString(R.string.interstitial_ad_id),
                adRequest,
                InterstitialLoadCallback()
            )
        }

        fun showInterstitialIfNeeded(context: Activity): Boolean {
            val noOfGetBackToMainActivity = AppUtils.getBackToMainCount(context)
            Log.d(
                "BaseApplication",
                "showInterstitialIfNeeded: noOfGetBackToMainActivity = $noOfGetBackToMainActivity"
            )
            // Shows only on even counts; with counts 1, 2, 3 and 4 the ad plays at 2 and 4, if one
            // is loaded. This method does not clear interstitialAd; the callback that the caller
            // attaches does that.
            return if (interstitialAd != null && noOfGetBackToMainActivity % 2 == 0) {
                interstitialAd?.show(context) //Actual show call
                Log.d("BaseApplication", "showInterstitialIfNeeded: INTERSTITIAL NEEDS TO BE SHOWN")
                true
            } else {
                Log.d(
                    "BaseApplication",
                    "showInterstitialIfNeeded: INTERSTITIAL WILL NOT BE SHOWN"
                )
                false
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        Log.d("BaseApplication", "onCreate: App is created")
        appOpenAdManager = AppOpenAdManager()
        val categoryIndexStarted = PreferenceStore.getPreference(
            this,
            PreferenceStore.settingsFileName,
            PreferenceStore.categoryIndexStartedKey,
            PuzzleCategory.CATEGORY1.ordinal
        ) as Int
        // The stored ordinal indexes PuzzleCategory.values(); CATEGORY1 is used when nothing has
        // been saved.
        val category = PuzzleCategory.values()[categoryIndexStarted]
        // Loads the puzzles at startup so puzzleList is filled for the activities that index into
        // it.
        MainActivity.loadPuzzles(applicationContext, category)
    }


    override fun onTerminate() {
        super.onTerminate()
        Log.d("BaseApplication", "onTerminate: APP IS TERMINATED")
    }
}
