/*
 * Holds one full-screen interstitial ad. Set the unit id with withAdUnitId, request the ad with
 * loadAd (which also adds the TestDevices ids and drops any exception), then call showAd.
 */
package com.cydera.notifly.advertise;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class Interstitial {

    protected InterstitialAd interstitialAd;

    public Interstitial(Context context) {
        interstitialAd = new InterstitialAd(context);
    }

    public Interstitial withAdUnitId(String unitId) {
        interstitialAd.setAdUnitId(unitId);
        return this;
    }

    public void loadAd() {
        try {
            AdRequest.Builder builder = new AdRequest.Builder();

            for (String deviceId : TestDevices.deviceIds)
                builder.addTestDevice(deviceId);

            interstitialAd.loadAd(builder.build());
        } catch (Exception ignored) {
        }
    }

    public void showAd() {
        // When the ad has not finished loading, the call is skipped and nothing is shown.
        if (interstitialAd.isLoaded())
            interstitialAd.show();
    }

    public void release() {
        interstitialAd = null;
    }
}
