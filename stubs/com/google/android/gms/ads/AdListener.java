// Stand-in for the ad service's AdListener (Google's ads SDK is not served here).
package com.google.android.gms.ads;

/**
 * Only onAdClosed here; the SDK's class has more callbacks.
 */
public abstract class AdListener {
    /** Called when a shown interstitial is closed. */
    public void onAdClosed() {
    }
}
