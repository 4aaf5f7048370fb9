// Stand-in for Google Mobile Ads' InterstitialAd (play-services-ads is not served here): only the
// members Interstitial calls. No ad is ever loaded, so isLoaded() is always false.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    private final Context context;
    private String adUnitId;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        Log.i("InterstitialAd", "Ad request for " + adUnitId + " not served (stand-in)");
    }

    public boolean isLoaded() {
        Log.i("InterstitialAd", "Interstitial " + adUnitId + " asked for; none loaded (stand-in)");
        return false;
    }

    public void show() {
    }
}
