/*
 * Shows an animated splash while a consent request runs, then sets up the mobile ads SDK with
 * child-directed, G-rated settings, passes the consent state to InMobi and opens MainActivity 3000
 * ms after ads initialization completes. Ads setup can be reached from two paths: directly in
 * onCreate when ads may already be requested, and from the consent-dismissed callback.
 * adsInitialized lets only the first of these run it. The delayed switch to MainActivity runs in
 * splashScope, tying it to this activity's lifetime.
 */
package com.rallabex.puzzleapps

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.inmobi.sdk.InMobiSdk
import consent.ConsentFormError
import consent.ConsentInfo
import databinding.ActivityStartBinding
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import android.preference.PreferenceManager
import puzzle.ConsentManager
import puzzle.PreferenceStore
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import java.util.concurrent.atomic.AtomicBoolean

class StartActivity : AppCompatActivity() {
    /**
     * Key read from default shared preferences as an Int, falling back to 0 when absent; its value
     * is forwarded to InMobi under "gdpr".
     */
    private val gdprAppliesKey = "IABTCF_gdprApplies"

    private val mainStarted = AtomicBoolean(false)
    /**
     * Set by the first initializeMobileAdsSdk call, and read by onSplashTimedOut to decide whether
     * to hide the splash.
     */
    private val adsInitialized = AtomicBoolean(false)
    // Cancelled in onDestroy, so a splash left with Back does not open MainActivity later.
    private val splashScope = MainScope()

    // Binding
    private lateinit var binding: ActivityStartBinding

    /**
     * Clears the stored rate count to 0 each time the splash is passed, then replaces this
     * activity with MainActivity; finish keeps Back from returning here.
     */
    private fun startMainActivity() {
        // Reset Rate Count
        PreferenceStore.putPreference(
            this,
            PreferenceStore.settingsFileName,
            PreferenceStore.rateCountKey,
            0
        )

        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
    }



    private fun initializeMobileAdsSdk() {
        // getAndSet returns the old flag and sets it in one step, so a second call, e.g. from
        // onCreate and then from the consent callback, returns here.
        if (adsInitialized.getAndSet(true)) {
            return
        }
        Log.d("appdebug", "initializeMobileAdsSdk: CALLED")

        // Shows the splash again in case onSplashTimedOut hid it before ads setup began.
        startSplashAnimation()
        // The current request configuration is copied into a builder, so only the content rating
        // and the child-directed tag change.
        val requestConfiguration = MobileAds.getRequestConfiguration().toBuilder().apply {
            setMaxAdContentRating("G")
            setTagForChildDirectedTreatment(1)
        }.build()
        MobileAds.setRequestConfiguration(requestConfiguration)
        // The completion callback carries on with InMobi consent setup and the delayed navigation.
        MobileAds.initialize(this) { startAnimationAndLoadAds(this,it ) }
    }

    private fun startAnimationAndLoadAds(activity: StartActivity, status: InitializationStatus) {
            Log.d("appdebug", "startAnimationAndLoadAds: is inMobi Initialized ---> ${InMobiSdk.isSDKInitialized()}")
            val propValue=JSONObject()
            try {
                // True only when the consent status equals OBTAINED; any other status sends false.
                propValue.put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE,ConsentInfo.getInstance(applicationContext).consentStatus== ConsentInfo.OBTAINED)
                propValue.put("gdpr", PreferenceManager.getDefaultSharedPreferences(activity.applicationContext).getInt(gdprAppliesKey,0))

            } catch (e: JSONException) {
                e.printStackTrace()
            }
            InMobiSdk.updateGDPRConsent(propValue)
            // Age restriction is set only if InMobi reports itself initialized at this moment.
            if(InMobiSdk.isSDKInitialized())
            {
                InMobiSdk.setIsAgeRestricted(true)
            }



            activity.splashScope.launch {
                Log.d("appdebug", "startAnimationAndLoadAds: Starting Splash DELAY")
                // A fixed wait after ads initialization, giving the splash animation time to play
                // before navigating.
                delay(3000L)
                Log.d("appdebug", "startAnimationAndLoadAds: Splash DELAY ended")
                activity.startMainActivity()
            }
    }
    private fun onSplashTimedOut(activity: StartActivity) {
        // If ads setup has not started by the timeout, the splash is hidden; otherwise it keeps
        // playing until MainActivity opens.
        if (!activity.adsInitialized.get()) {
            activity.stopSplashAnimation()
        }
    }

    private fun onConsentFormDismissed(activity: StartActivity, formError: ConsentFormError?) {
        if (formError != null) {
            Log.w("appdebug", String.format("%s: %s", formError.errorCode, formError.errorMessage))
        }
        // Ads setup goes ahead even when the form reported an error, which is only logged.
        activity.initializeMobileAdsSdk()
    }

    fun startSplashAnimation() {
        Log.d("appdebug", "STARTSplashAnimation: CALLED")


        // playAnimation is called only when the view is not already animating, so a repeat call
        // leaves a running animation alone.
        if (!binding.splashAnimation.isAnimating) {
            binding.splashAnimation.playAnimation()
        }
        binding.splashOverlay.visibility = View.VISIBLE
        binding.splashAnimation.visibility = View.VISIBLE
    }

    fun stopSplashAnimation() {
        Log.d("appdebug", "stopSplashAnimation: CALLED")

        // Only the overlay is hidden; the animation view keeps its visibility but stops playing.
        binding.splashAnimation.cancelAnimation()
        binding.splashOverlay.visibility = View.GONE

    }

    /**
     * Leaving with Back finishes the activity and, when the application is a BaseApplication, asks
     * it to reset its ads.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        (application as? BaseApplication)?.resetAds()
    }

    override fun onDestroy() {
        splashScope.cancel()
        super.onDestroy()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen is called before super.onCreate, as the androidx splash screen
        // library requires.
        installSplashScreen()

        super.onCreate(savedInstanceState)

        // Initialize binding
        binding = ActivityStartBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.splashAnimation.setAnimation("splash_animation.json")
        startSplashAnimation()

        // The first callback handles the consent timeout and the second handles form dismissal,
        // which leads on to ads setup.
        ConsentManager.getInstance(this).requestConsent(
            this,
            { onSplashTimedOut(this) },
            { formError -> onConsentFormDismissed(this, formError) }
        )

        // When ads can already be requested, setup starts now instead of waiting for the form; the
        // adsInitialized flag keeps the later callback from repeating it.
        if (ConsentManager.getInstance(this).canRequestAds()) {
            initializeMobileAdsSdk()
        }
    }

}
