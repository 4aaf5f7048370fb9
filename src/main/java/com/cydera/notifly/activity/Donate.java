/*
 * Wires three buttons to purchases of fixed product IDs through a GoogleEcommerce helper and
 * forwards the activity's lifecycle to it. The helper is created in onCreate and then receives
 * activity results, pause, resume and destroy. Every callback after onCreate therefore relies on
 * it being set.
 */
package com.cydera.notifly.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cydera.notifly.R;
import com.cydera.notifly.activity.navigation.BaseNavigationActivity;
import com.cydera.notifly.analytics.Analytics;
import com.cydera.notifly.ecommerce.GoogleEcommerce;

/**
 * Offers the three donation products. Owning any of them removes the ads on every screen, so they
 * are never consumed.
 */
public class Donate extends BaseNavigationActivity {

    private GoogleEcommerce ecommerce;

    public static void start(Context context) {
        context.startActivity(new Intent(context, Donate.class));
    }

    /**
     * The purchase flow returns here. Each result, whatever its request code, is passed to the
     * helper after the superclass has handled it.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        ecommerce.activityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Analytics.sendScreenView(new Analytics.EventHit().setContext(getApplication()).setScreenName(getClass().getName()));
        navigation.select(5, false);

        ecommerce = new GoogleEcommerce(this, "YOUR_BILLING_PUBLIC_KEY");

        findViewById(R.id.coffee).setOnClickListener(new PurchaseClickListener("product.donate.coffee"));
        findViewById(R.id.drink).setOnClickListener(new PurchaseClickListener("product.donate.drink"));
        findViewById(R.id.cigarettes).setOnClickListener(new PurchaseClickListener("product.donate.cigarettes"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the helper when the activity ends; it is not recreated, so nothing may use it
        // after this.
        ecommerce.destroy();
    }

    /**
     * The helper's pause and resume calls follow the activity's own, each one after the superclass
     * call.
     */
    @Override
    protected void onPause() {
        super.onPause();

        ecommerce.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        ecommerce.resume();
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_donate;
    }

    /**
     * Starts the purchase of one product. Its result comes back through onActivityResult.
     */
    private class PurchaseClickListener implements View.OnClickListener {

        /**
         * The product ID sent to GoogleEcommerce.purchase; each button holds its own listener
         * instance.
         */
        private final String product;

        PurchaseClickListener(final String product) {
            this.product = product;
        }

        @Override
        public void onClick(final View v) {
            ecommerce.purchase(product);
        }
    }
}
