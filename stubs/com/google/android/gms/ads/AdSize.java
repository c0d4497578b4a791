// Stand-in for the ad service's AdSize (Google's ads SDK is not served here): only the size the app names.
package com.google.android.gms.ads;

public class AdSize {
    /**
     * No dimensions, unlike the SDK's sizes.
     */
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
