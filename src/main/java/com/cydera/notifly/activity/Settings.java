/*
 * Shows and stores the app-wide display preferences, and gates some of them behind in-app
 * purchases. onCreate builds the billing helper, the banner and interstitial ads and a
 * GlobalSettings store, then wires each control so that every change is written to that store
 * straight away. onResume does the reverse: it reloads every stored value into the controls and
 * recomputes the size summary, so values changed elsewhere appear on return. Ads are loaded and
 * shown only while none of the four purchase ids is owned. Each of the five switches shows the
 * interstitial after storing its value. The billing helper and banner are paused, resumed and
 * destroyed together with the activity.
 */
package com.cydera.notifly.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.cydera.notifly.R;
import com.cydera.notifly.advertise.Banner;
import com.cydera.notifly.advertise.Interstitial;
import com.cydera.notifly.analytics.Analytics;
import com.cydera.notifly.ecommerce.GoogleEcommerce;
import com.cydera.notifly.settings.BasePreferences.GlobalSettings;
import com.cydera.util.Poller;
import com.cydera.ui.Seek;
import com.cydera.ui.activity.ThemedActivity;
import com.cydera.ui.dialog.ChoiceDialog;
import com.cydera.ui.setting.Setting;
import com.cydera.ui.setting.SettingSeek;
import com.cydera.ui.setting.SettingSwitch;

public class Settings extends ThemedActivity {

    /**
     * Created in onCreate before any listener is attached; every listener and onResume read and
     * write through this one instance.
     */
    private GlobalSettings settings;

    private Interstitial interstitial;
    private Banner banner;
    private GoogleEcommerce ecommerce;

    private Setting sizeSetting;
    private SettingSeek offsetSeek;
    private SettingSeek borderSeek;
    private SettingSwitch groupingSwitch;
    private SettingSwitch autoSwitch;
    private SettingSwitch closeSwitch;
    private SettingSwitch positionSwitch;
    private SettingSwitch lockscreenSwitch;

    public static void start(final Context context) {
        context.startActivity(new Intent(context, Settings.class));
    }

    /**
     * Returns true even when going back throws, so the toolbar's up action always counts as
     * handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        try {
            onBackPressed();
        } catch (final Exception ignored) {
            // Navigation to last screen failed
        }

        return true;
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_settings;
    }

    @Override
    protected int getColorIndex() {
        // Fixed palette index for this screen; SettingsBlocked falls back to the same value when
        // it has no app behavior.
        return 16;
    }

    @Override
    protected Toolbar getToolbar() {
        return (Toolbar) findViewById(R.id.toolbar);
    }

    /**
     * The banner is hidden when any one of the four purchase ids is owned, and shown only when
     * none is. It is called from the billing callbacks and at the end of onResume.
     */
    protected void updateBannerVisibility() {
        banner.setVisibility(ecommerce.isPurchased("product.upgrade")
            || ecommerce.isPurchased("product.donate.coffee")
            || ecommerce.isPurchased("product.donate.drink")
            || ecommerce.isPurchased("product.donate.cigarettes") ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onActivityResult(
        final int requestCode, final int resultCode, final Intent data
    ) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every activity result is passed to the billing helper without filtering by requestCode,
        // so results from the purchase flow started in the size dialog reach it.
        ecommerce.activityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Track screen view
        Analytics.sendScreenView(new Analytics.EventHit()
            .setContext(getApplication()).setScreenName(getClass().getName())
        );

        // Setup toolbar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Setup ecommerce
        ecommerce = new GoogleEcommerce(
            this, "YOUR_LICENSE_PUBLIC_KEY"
        );
        // Only the product, purchase and purchase-list callbacks act, and each of them only
        // re-evaluates banner visibility; consumption and errors leave the screen unchanged.
        ecommerce.setCallback(new GoogleEcommerce.Callback() {
            @Override
            public void onConsumed(
                final GoogleEcommerce instance, final String product
            ) {
            }

            @Override
            public void onError(
                final GoogleEcommerce instance, final int error
            ) {
            }

            @Override
            public void onProducts(final GoogleEcommerce instance) {
                updateBannerVisibility();
            }

            @Override
            public void onPurchased(
                final GoogleEcommerce instance, final String product
            ) {
                updateBannerVisibility();
            }

            @Override
            public void onPurchases(
                final GoogleEcommerce instance
            ) {
                updateBannerVisibility();
            }
        });

        // Setup ads
        banner = (Banner) findViewById(R.id.banner);
        banner.attachAdView(
            "YOUR_BANNER_AD_UNIT_ID"
        );

        interstitial = new Interstitial(this);
        interstitial.withAdUnitId(
            "YOUR_INTERSTITIAL_AD_UNIT_ID"
        );

        // Ads are requested only once, at creation, and only when nothing is owned. A purchase
        // made later hides the banner through updateBannerVisibility.
        if (
            !ecommerce.isPurchased("product.upgrade")
                && !ecommerce.isPurchased("product.donate.coffee")
                && !ecommerce.isPurchased("product.donate.drink")
                && !ecommerce.isPurchased("product.donate.cigarettes")
            ) {

            banner.loadAd();
            interstitial.loadAd();
        }

        settings = new GlobalSettings(this);

        sizeSetting = (Setting) findViewById(R.id.size);
        // Each choice carries a pixel size resolved from one of the three size dimensions. The
        // preselected value is the stored size, falling back to the medium pixel size when nothing
        // is stored.
        sizeSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                new ChoiceDialog(Settings.this)
                    .setTitle(R.string.settings_size)
                    .setClose(R.string.action_close)
                    .setColor(coloring.primary)
                    .setItems(new ChoiceDialog.Item[]{
                        new ChoiceDialog.Item()
                            .setText(getString(R.string.settings_size_small))
                            .setValue(getResources().getDimensionPixelSize(R.dimen.size_s)),
                        new ChoiceDialog.Item()
                            .setText(getString(R.string.settings_size_medium))
                            .setValue(getResources().getDimensionPixelSize(R.dimen.size_m)),
                        new ChoiceDialog.Item()
                            .setText(getString(R.string.settings_size_large))
                            .setValue(getResources().getDimensionPixelSize(R.dimen.size_l))
                    })
                    .setSelected(settings.getSize(getResources()
                        .getDimensionPixelSize(R.dimen.size_m)))
                    .setListener(new ChoiceDialog.OnItemSelected() {
                        @Override
                        public void onSelected(
                            final ChoiceDialog dialog, final ChoiceDialog.Item item
                        ) {
                            // Only the upgrade id unlocks a size change; the donation ids do not.
                            // Without it, the purchase flow starts, the dialog closes and nothing
                            // is stored.
                            if (!ecommerce.isPurchased("product.upgrade")) {
                                ecommerce.purchase("product.upgrade");
                                dialog.dismiss();

                                return;
                            }

                            // The stored value is a pixel size, so the summary below is chosen by
                            // comparing pixels.
                            settings.setSize(item.getValue());

                            // The summary is picked by matching the stored size against each
                            // dimension in turn, small first, then medium. For example, a stored
                            // value equal to the small pixel size shows the small label.
                            if (settings.getSize(getResources()
                                .getDimensionPixelSize(R.dimen.size_m))
                                == getResources().getDimensionPixelSize(R.dimen.size_s))
                                sizeSetting.setSummary(getString(R.string.settings_size_small));
                            else {
                                if (settings.getSize(getResources()
                                    .getDimensionPixelSize(R.dimen.size_m))
                                    == getResources().getDimensionPixelSize(R.dimen.size_m))
                                    sizeSetting.setSummary(getString(R.string.settings_size_medium));
                                else {
                                    if (settings.getSize(getResources()
                                        .getDimensionPixelSize(R.dimen.size_l))
                                        == getResources().getDimensionPixelSize(R.dimen.size_l))
                                        sizeSetting.setSummary(getString(R.string.settings_size_large));
                                }
                            }

                            dialog.dismiss();
                        }
                    })
                    .show();
            }
        });

        offsetSeek = (SettingSeek) findViewById(R.id.offset);
        // fromUser is ignored, so any change the seek reports is stored. The seeks never trigger
        // the interstitial.
        offsetSeek.setOnChangeListener(new Seek.OnChangeListener() {
            @Override
            public void onChange(
                final int value, final boolean fromUser
            ) {
                settings.setOffset(value);
            }
        });

        borderSeek = (SettingSeek) findViewById(R.id.border);
        borderSeek.setOnChangeListener(new Seek.OnChangeListener() {
            @Override
            public void onChange(
                final int value, final boolean fromUser
            ) {
                settings.setBorder(value);
            }
        });

        groupingSwitch = (SettingSwitch) findViewById(R.id.grouping);
        groupingSwitch.setListener(new SettingSwitch.OnCheckedListener() {
            @Override
            public void onChecked(final boolean checked) {
                // The value is stored before the purchase check, so the toggle takes effect
                // whether or not an ad follows.
                settings.setGrouping(checked);

                if (ecommerce.isPurchased("product.upgrade")
                    || ecommerce.isPurchased("product.donate.coffee")
                    || ecommerce.isPurchased("product.donate.drink")
                    || ecommerce.isPurchased("product.donate.cigarettes"))
                    return;

                // Shown on every toggle for a user who owns none of the four ids. There is no rate
                // limit here.
                interstitial.showAd();
            }
        });

        autoSwitch = (SettingSwitch) findViewById(R.id.auto);
        autoSwitch.setListener(new SettingSwitch.OnCheckedListener() {
            @Override
            public void onChecked(final boolean checked) {
                settings.setAuto(checked);

                if (ecommerce.isPurchased("product.upgrade")
                    || ecommerce.isPurchased("product.donate.coffee")
                    || ecommerce.isPurchased("product.donate.drink")
                    || ecommerce.isPurchased("product.donate.cigarettes"))
                    return;

                interstitial.showAd();
            }
        });

        closeSwitch = (SettingSwitch) findViewById(R.id.close);
        closeSwitch.setListener(new SettingSwitch.OnCheckedListener() {
            @Override
            public void onChecked(final boolean checked) {
                settings.setAutoClose(checked);
                // This is the only switch that also refreshes the Poller, and it does so right
                // after the new value is stored.
                Poller.refresh(Settings.this);

                if (ecommerce.isPurchased("product.upgrade")
                    || ecommerce.isPurchased("product.donate.coffee")
                    || ecommerce.isPurchased("product.donate.drink")
                    || ecommerce.isPurchased("product.donate.cigarettes"))
                    return;

                interstitial.showAd();
            }
        });

        positionSwitch = (SettingSwitch) findViewById(R.id.position);
        positionSwitch.setListener(new SettingSwitch.OnCheckedListener() {
            @Override
            public void onChecked(final boolean checked) {
                settings.setPosition(checked);

                if (ecommerce.isPurchased("product.upgrade")
                    || ecommerce.isPurchased("product.donate.coffee")
                    || ecommerce.isPurchased("product.donate.drink")
                    || ecommerce.isPurchased("product.donate.cigarettes"))
                    return;

                interstitial.showAd();
            }
        });

        lockscreenSwitch = (SettingSwitch) findViewById(R.id.lockscreen);
        lockscreenSwitch.setListener(new SettingSwitch.OnCheckedListener() {
            @Override
            public void onChecked(final boolean checked) {
                settings.setLockscreen(checked);

                if (ecommerce.isPurchased("product.upgrade")
                    || ecommerce.isPurchased("product.donate.coffee")
                    || ecommerce.isPurchased("product.donate.drink")
                    || ecommerce.isPurchased("product.donate.cigarettes"))
                    return;

                interstitial.showAd();
            }
        });

        // The blacklist row just opens the Blacklist screen; it is not gated by any purchase.
        findViewById(R.id.blacklist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Blacklist.start(Settings.this);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The billing helper, banner and interstitial were all created unconditionally in
        // onCreate, so they are released here without null checks.
        super.onDestroy();

        ecommerce.destroy();
        banner.destroy();
        interstitial.release();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The billing helper and banner pause together; the interstitial has no pause step here.
        ecommerce.pause();
        banner.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        ecommerce.resume();
        banner.resume();
        // Visibility is set from current ownership right after resuming, and
        // updateBannerVisibility repeats the same test at the end of this method.
        banner.setVisibility(ecommerce.isPurchased("product.upgrade")
            || ecommerce.isPurchased("product.donate.coffee")
            || ecommerce.isPurchased("product.donate.drink")
            || ecommerce.isPurchased("product.donate.cigarettes") ? View.GONE : View.VISIBLE);
        // The controls are reloaded from storage on every resume, not only on creation, so they
        // match the stored state after any other screen changes it.
        offsetSeek.setValue(settings.getOffset());
        borderSeek.setValue(settings.getBorder());
        groupingSwitch.setChecked(settings.isGrouping());
        autoSwitch.setChecked(settings.isAuto());
        closeSwitch.setChecked(settings.isAutoClose());
        positionSwitch.setChecked(settings.isPosition());
        lockscreenSwitch.setChecked(settings.isLockscreen());

        // Same mapping as in the dialog listener. With nothing stored, the default is the medium
        // pixel size, so the medium label is shown.
        if (settings.getSize(getResources().getDimensionPixelSize(R.dimen.size_m))
            == getResources().getDimensionPixelSize(R.dimen.size_s))
            sizeSetting.setSummary(getString(R.string.settings_size_small));
        else {
            if (settings.getSize(getResources().getDimensionPixelSize(R.dimen.size_m))
                == getResources().getDimensionPixelSize(R.dimen.size_m))
                sizeSetting.setSummary(getString(R.string.settings_size_medium));
            else {
                if (settings.getSize(getResources().getDimensionPixelSize(R.dimen.size_l))
                    == getResources().getDimensionPixelSize(R.dimen.size_l))
                    sizeSetting.setSummary(getString(R.string.settings_size_large));
            }
        }

        updateBannerVisibility();
    }
}
