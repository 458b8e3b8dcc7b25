/* Stand-in for the Google Mobile Ads SDK (not served in this build): app-open ad, only used as a field type. */
package com.google.android.gms.ads.appopen;

public class AppOpenAd {
}
