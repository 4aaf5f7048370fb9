/*
 * Wraps one ads-library AdView in a FrameLayout that stays hidden until an ad actually loads, so a
 * screen shows no empty strip when no ad arrives. Callers chain attachAdView(unitId) and then
 * loadAd, and pass the host's resume, pause and destroy on to the wrapped view.
 */
package com.cydera.notifly.advertise;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class Banner extends FrameLayout {

    protected AdView adView;

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public Banner(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        // Hidden from construction; only onAdLoaded below makes it visible.
        setVisibility(View.GONE);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Banner(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        setVisibility(View.GONE);
    }

    /**
     * Must run before loadAd, resume, pause or destroy, which all use adView and would throw
     * NullPointerException while it is still null.
     */
    public Banner attachAdView(String unitId) {
        adView = new AdView(getContext());
        adView.setVisibility(View.GONE);
        adView.setAdUnitId(unitId);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Both the ad view and this layout start GONE, so both are shown here.
                adView.setVisibility(View.VISIBLE);
                setVisibility(View.VISIBLE);
            }
        });

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        addView(adView, params);
        return this;
    }

    public void loadAd() {
        // Any exception while building or sending the request is dropped, which leaves the banner
        // hidden if no ad had loaded before.
        try {
            AdRequest.Builder builder = new AdRequest.Builder();

            for (String deviceId : TestDevices.deviceIds)
                builder.addTestDevice(deviceId);

            adView.loadAd(builder.build());
        } catch (Exception ignored) {
        }
    }

    public void resume() {
        adView.resume();
    }

    public void pause() {
        adView.pause();
    }

    public void destroy() {
        adView.destroy();
    }
}
