// Stand-in for Google Mobile Ads' AdListener (play-services-ads is not served here). It keeps only
// the member Banner overrides. The stand-in never loads an ad, so nothing ever calls it.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
