/* Stand-in for the InMobi SDK (not served in this build): never initialised here. */
package com.inmobi.sdk;

import org.json.JSONObject;

public class InMobiSdk {
    public static final String IM_GDPR_CONSENT_AVAILABLE = "gdpr_consent_available";

    private static boolean ageRestricted;
    /** The consent last handed in, which the SDK would send with its ad requests. */
    public static JSONObject gdprConsent;

    private InMobiSdk() {
    }

    public static boolean isSDKInitialized() {
        return false;
    }

    public static void setIsAgeRestricted(boolean restricted) {
        ageRestricted = restricted;
    }

    public static void updateGDPRConsent(JSONObject consent) {
        gdprConsent = consent;
    }
}
