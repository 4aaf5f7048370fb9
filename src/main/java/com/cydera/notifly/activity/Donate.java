package com.cydera.notifly.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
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

        // As on Upgrade, other screens pick a purchase up through isPurchased.
        ecommerce.setCallback(new GoogleEcommerce.Callback() {
            @Override
            public void onConsumed(GoogleEcommerce ecommerce, String request) {
            }

            @Override
            public void onError(GoogleEcommerce ecommerce, int error) {
            }

            @Override
            public void onProducts(GoogleEcommerce ecommerce) {
            }

            @Override
            public void onPurchased(GoogleEcommerce ecommerce, String request) {
            }

            @Override
            public void onPurchases(GoogleEcommerce ecommerce) {
            }
        });

        findViewById(R.id.coffee).setOnClickListener(new PurchaseClickListener("product.donate.coffee"));
        findViewById(R.id.drink).setOnClickListener(new PurchaseClickListener("product.donate.drink"));
        findViewById(R.id.cigarettes).setOnClickListener(new PurchaseClickListener("product.donate.cigarettes"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ecommerce.destroy();
    }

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

    @Override
    protected int getColorIndex() {
        return 16;
    }

    @Override
    protected Toolbar getToolbar() {
        return (Toolbar) findViewById(R.id.toolbar);
    }

    @Override
    protected boolean isHomeEnabled() {
        return false;
    }

    /**
     * Starts the purchase of one product. Its result comes back through onActivityResult.
     */
    private class PurchaseClickListener implements View.OnClickListener {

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
