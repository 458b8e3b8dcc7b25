package puzzle

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import consent.ConsentFormError
import consent.ConsentInfo
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Asks the consent SDK whether ads may be requested before the ads SDK starts. One instance per
 * process.
 */
class ConsentManager private constructor(context: Context) {
    private val consentInfo = ConsentInfo.getInstance(context)

    /**
     * [onDone] gets null once consent is settled, or the SDK's error. [onTimeout] runs when no
     * answer has come after [TIMEOUT_MS].
     */
    fun requestConsent(activity: Activity, onTimeout: () -> Unit, onDone: (ConsentFormError?) -> Unit) {
        val answered = AtomicBoolean(false)
        Handler(Looper.getMainLooper()).postDelayed({ if (!answered.get()) onTimeout() }, TIMEOUT_MS)
        consentInfo.requestConsentInfoUpdate(activity,
            { if (!answered.getAndSet(true)) onDone(null) },
            { error -> if (!answered.getAndSet(true)) onDone(error) })
    }

    fun canRequestAds(): Boolean = consentInfo.canRequestAds()

    companion object {
        private const val TIMEOUT_MS = 10_000L
        private var instance: ConsentManager? = null

        @Synchronized
        fun getInstance(context: Context): ConsentManager =
            instance ?: ConsentManager(context.applicationContext).also { instance = it }
    }
}
