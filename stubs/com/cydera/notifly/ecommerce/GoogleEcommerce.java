// Stand-in for the Google Play in-app billing wrapper (the billing service is not served here).
// It answers unpaid: isPurchased is false unless a test's own call to setPurchased marked the
// product owned, and purchase reports onError. No key is made or checked; nothing is bound.
package com.cydera.notifly.ecommerce;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class GoogleEcommerce {

    /** Google Play's BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE. */
    public static final int ERROR_BILLING_UNAVAILABLE = 3;

    /** Products marked owned by a test; shared by every screen, as real purchases would be. */
    private static final Set<String> owned = new HashSet<>();

    private final Activity activity;
    private Callback callback;

    public interface Callback {

        void onConsumed(GoogleEcommerce ecommerce, String product);

        void onError(GoogleEcommerce ecommerce, int error);

        void onProducts(GoogleEcommerce ecommerce);

        void onPurchased(GoogleEcommerce ecommerce, String product);

        void onPurchases(GoogleEcommerce ecommerce);
    }

    public GoogleEcommerce(Activity activity, String publicKey) {
        this.activity = activity;
    }

    /** Test seam: marks a product owned (or not) for every instance. */
    public static void setPurchased(String product, boolean purchased) {
        if (purchased)
            owned.add(product);
        else
            owned.remove(product);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public boolean isPurchased(String product) {
        return owned.contains(product);
    }

    /** There is no store to buy from: the request is logged and reported as an error. */
    public void purchase(String product) {
        Log.i("GoogleEcommerce", "Purchase of " + product + " requested; billing unavailable (stand-in)");

        if (callback != null)
            callback.onError(this, ERROR_BILLING_UNAVAILABLE);
    }

    public void activityResult(int requestCode, int resultCode, Intent data) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        callback = null;
    }
}
