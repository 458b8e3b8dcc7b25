/* Stand-in for the Google Mobile Ads SDK (not served in this build): banner ad events. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
