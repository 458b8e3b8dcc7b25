/* Stand-in for the InMobi SDK (not served in this build): never initialised here. */
package com.inmobi.sdk;

public class InMobiSdk {
    public static final String IM_GDPR_CONSENT_AVAILABLE = "gdpr_consent_available";

    private static boolean ageRestricted;

    private InMobiSdk() {
    }

    public static boolean isSDKInitialized() {
        return false;
    }

    public static void setIsAgeRestricted(boolean restricted) {
        ageRestricted = restricted;
    }
}
