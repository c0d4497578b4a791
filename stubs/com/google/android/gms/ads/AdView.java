// Stand-in for the ad service's banner view (Google's ads SDK is not served here): no network, no real ads.
// Once loadAd runs it shows a plain solid strip with the word "Ad" where the banner goes.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context) {
        super(context);
        // Starts hidden until loadAd; the SDK's AdView, like any View, starts visible.
        setVisibility(View.GONE);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void loadAd(AdRequest request) {
        setText("Ad");
        setTextColor(Color.BLACK);
        setBackgroundColor(0xFFFFD54F);
        setGravity(Gravity.CENTER);
        setPadding(0, 24, 0, 24);
        setVisibility(View.VISIBLE);
    }

    /** A destroyed banner shows nothing. */
    public void destroy() {
        setVisibility(View.GONE);
    }
}
