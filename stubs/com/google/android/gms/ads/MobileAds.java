/* Stand-in for the Google Mobile Ads SDK (not served in this build): global configuration, initialisation and a test fill switch. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();
    private static boolean testFill;
    private static boolean testEarnReward;

    private MobileAds() {
    }

    public static RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onInitializationComplete(new InitializationStatus());
            }
        });
    }

    /* Only tests call this; by default no ad fills and no reward is earned. */
    public static void setTestFill(boolean fill, boolean earnReward) {
        testFill = fill;
        testEarnReward = earnReward;
    }

    /* Public (not package-visible) because the rewarded/interstitial subpackages read them too. */
    public static boolean isTestFill() {
        return testFill;
    }

    public static boolean isTestEarnReward() {
        return testEarnReward;
    }
}
