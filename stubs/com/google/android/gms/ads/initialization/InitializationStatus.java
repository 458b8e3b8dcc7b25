/* Stand-in for the Google Mobile Ads SDK (not served in this build): result passed to the initialisation listener. */
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
