/*
 * Shows the upgrade offer and starts a purchase of the upgrade product when the upgrade view is
 * clicked. A GoogleEcommerce object created in onCreate receives pause, resume, destroy and
 * activity results through the lifecycle overrides. Its callbacks are all empty, so this screen
 * does not react to purchase outcomes itself.
 */
package com.cydera.notifly.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.cydera.notifly.R;
import com.cydera.notifly.analytics.Analytics;
import com.cydera.notifly.ecommerce.GoogleEcommerce;
import com.cydera.ui.Text;
import com.cydera.ui.activity.ThemedActivity;

public class Upgrade extends ThemedActivity {

    private GoogleEcommerce ecommerce;

    public static void start(Context context) {
        context.startActivity(new Intent(context, Upgrade.class));
    }

    @Override
    protected boolean isThemed() {
        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Exceptions from onBackPressed are swallowed, so the up press always reports handled.
        try {
            onBackPressed();
        } catch (final Exception ignored) {
        }

        return true;
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_upgrade;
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
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarded so the purchase flow started by the upgrade click reaches ecommerce.
        ecommerce.activityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Analytics.sendScreenView(new Analytics.EventHit().setContext(getApplication()).setScreenName(getClass().getName()));

        ecommerce = new GoogleEcommerce(this, "YOUR_BILLING_PUBLIC_KEY");

        // All callbacks are empty, so purchases, errors and product lists change nothing on this
        // screen.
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

        ((Text) findViewById(R.id.features)).setTypeface(null, Typeface.BOLD);
        ((Text) findViewById(R.id.advertise)).setTypeface(null, Typeface.BOLD);

        findViewById(R.id.upgrade).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Each click starts a new request; nothing here checks whether the product is
                // already owned.
                ecommerce.purchase("product.upgrade");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // No null check is needed, since onCreate creates ecommerce on every path.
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
}
