/* Stand-in for the Google Mobile Ads SDK (not served in this build): the AdMob adapter class, used only as an extras key. */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
