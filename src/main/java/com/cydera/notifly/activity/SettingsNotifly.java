/*
 * Shows and edits the notification settings of one app package, named by the intent extra that
 * start adds. onPrepare resolves the package through AppRegistry into app, appInfo and behavior.
 * onCreate then finds each settings view and wires a listener that writes the new value into
 * behavior.getSettings(this), and onResume reads the stored values back into the same views, so
 * returning from SettingsBlocked shows fresh values. Purchase state from GoogleEcommerce decides
 * whether banner and interstitial ads load and show. Color and theme changes are saved only once
 * the upgrade product is owned; otherwise a purchase of it is started instead.
 */
package com.cydera.notifly.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;

import com.cydera.notifly.R;
import com.cydera.notifly.analytics.Analytics;
import com.cydera.notifly.advertise.Banner;
import com.cydera.notifly.advertise.Interstitial;
import com.cydera.notifly.apps.AppRegistry;
import com.cydera.notifly.ecommerce.GoogleEcommerce;
import com.cydera.ui.Text;
import com.cydera.ui.activity.ThemedActivity;
import com.cydera.ui.icon.AppIcon;
import com.cydera.ui.dialog.ChoiceDialog;
import com.cydera.ui.dialog.ColorDialogBuilder;
import com.cydera.ui.setting.Setting;
import com.cydera.ui.setting.SettingColoring;
import com.cydera.ui.setting.SettingSwitch;
import com.cydera.ui.widget.Colors;

public class SettingsNotifly extends ThemedActivity {

    /**
     * Created in onCreate only when the package resolved; its visibility follows whether any of
     * the upgrade or donate products is owned.
     */
    private Banner bannerAd;

    private Interstitial interstitialAd;

    /**
     * Stays null when onCreate finishes early, and onDestroy checks that to decide whether the ad
     * objects were ever created.
     */
    private GoogleEcommerce ecommerce;

    /**
     * Resolved from the package extra in onPrepare; it supplies appInfo for the titles and
     * behavior, whose settings object every listener writes to.
     */
    private AppRegistry.NotificationApp app;

    private AppRegistry.AppInfo appInfo;

    private AppRegistry.AppBehavior behavior;

    private SwitchCompat enabledSwitch;

    private SettingColoring coloringSetting, themeSetting;

    private SettingSwitch badgeSwitch, multiplySwitch,
            wakeSwitch, bindedSwitch,
            cancelSwitch, removeSwitch;

    private SettingColoring badgeColoringSetting;

    /**
     * Opens the blocked list, and its summary shows how many entries that list holds.
     */
    private Setting blockedSetting;

    /**
     * The package name travels in the "com.cydera.notifly.PACKAGE" extra. Without it, onPrepare
     * finishes the activity.
     */
    public static void start(Context context, String packageName) {
        context.startActivity(new Intent(context, SettingsNotifly.class).putExtra("com.cydera.notifly.PACKAGE", packageName));
    }

    /**
     * When the extra is missing, the three package fields stay null. onCreate checks appInfo
     * and behavior and finishes as well.
     */
    @Override
    protected void onPrepare(Bundle state) {
        super.onPrepare(state);

        if (getIntent() == null || getIntent().getStringExtra("com.cydera.notifly.PACKAGE") == null) {
            finish();
        } else {
            // The result is used right away, so forPackage must return an app for any package name
            // passed in.
            app = AppRegistry.forPackage(getIntent().getStringExtra("com.cydera.notifly.PACKAGE"));
            appInfo = app.getInfo();
            behavior = app.getBehavior();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Any exception from onBackPressed is swallowed and true is still returned, so the up
        // press always counts as handled.
        try {
            onBackPressed();
        } catch (final Exception ignored) {
        }

        return true;
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_settings_notifly;
    }

    @Override
    protected int getColorIndex() {
        // Falls back to index 16 while behavior is unset; otherwise it uses the index of the
        // avatar behavior builds, so the activity tint follows the app's chosen color.
        return behavior == null ? 16 : behavior.buildAvatar(this).index;
    }

    @Override
    protected Toolbar getToolbar() {
        return (Toolbar) findViewById(R.id.toolbar);
    }

    protected void updateBannerVisibility() {
        // Hidden when the upgrade product or any of the three donate products is owned, shown
        // otherwise; the same four-product check gates ad loading and the interstitials below.
        bannerAd.setVisibility(ecommerce.isPurchased("product.upgrade") ||
                ecommerce.isPurchased("product.donate.coffee") ||
                ecommerce.isPurchased("product.donate.drink") ||
                ecommerce.isPurchased("product.donate.cigarettes")
                ? View.GONE
                : View.VISIBLE);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every activity result is passed on to ecommerce, the object that starts this screen's
        // purchase flows.
        ecommerce.activityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Sent before the null check, so a launch that finishes early is still recorded as a
        // screen view.
        Analytics.sendScreenView(new Analytics.EventHit().setContext(getApplication()).setScreenName(getClass().getName()));

        if (appInfo == null || behavior == null) {
            finish();
        } else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle(appInfo.getLabel(this));
            }

            ecommerce = new GoogleEcommerce(this, "YOUR_BILLING_PUBLIC_KEY");

            // The product, purchase and purchase-list callbacks all re-run updateBannerVisibility,
            // so the banner hides as soon as ownership is reported or a purchase completes;
            // consume and error events are ignored.
            ecommerce.setCallback(new GoogleEcommerce.Callback() {
                @Override
                public void onConsumed(GoogleEcommerce ecommerce, String request) {
                }

                @Override
                public void onError(GoogleEcommerce ecommerce, int error) {
                }

                @Override
                public void onProducts(GoogleEcommerce ecommerce) {
                    updateBannerVisibility();
                }

                @Override
                public void onPurchased(GoogleEcommerce ecommerce, String request) {
                    updateBannerVisibility();
                }

                @Override
                public void onPurchases(GoogleEcommerce ecommerce) {
                    updateBannerVisibility();
                }
            });

            ((Text) findViewById(R.id.title)).setText(appInfo.getLabel(this));

            bannerAd = (Banner) findViewById(R.id.banner);
            bannerAd.attachAdView("YOUR_BANNER_AD_UNIT_ID");

            interstitialAd = new Interstitial(this);
            interstitialAd.withAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");

            // Ads are requested only when none of the four products is owned at this point.
            if (!(ecommerce.isPurchased("product.upgrade") ||
                    ecommerce.isPurchased("product.donate.coffee") ||
                    ecommerce.isPurchased("product.donate.drink") ||
                    ecommerce.isPurchased("product.donate.cigarettes"))) {
                bannerAd.loadAd();
                interstitialAd.loadAd();
            }

            blockedSetting = (Setting) findViewById(R.id.blocked);

            // Opens the blocked-list screen for the same package; onResume refreshes the count in
            // the summary on return.
            blockedSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    SettingsBlocked.start(SettingsNotifly.this, app.getPackageName());
                }
            });

            enabledSwitch = (SwitchCompat) findViewById(R.id.enabled);

            // Checked means enabled, so the stored flag is the inverse; onResume calls setChecked,
            // which fires this listener on a change and writes back the value just read.
            enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    if (behavior != null) {
                        behavior.getSettings(SettingsNotifly.this).setDisabled(!isChecked);
                    }
                }
            });

            badgeSwitch = (SettingSwitch) findViewById(R.id.badge);

            // Saves the flag, then shows the interstitial unless one of the four products is
            // owned; multiply and wake follow the same pattern, while binded, cancel and remove
            // only save.
            badgeSwitch.setListener(new SettingSwitch.OnCheckedListener() {
                @Override
                public void onChecked(boolean checked) {
                    if (behavior != null) {
                        behavior.getSettings(SettingsNotifly.this).setBadge(checked);
                    }

                    if (!(ecommerce.isPurchased("product.upgrade") ||
                            ecommerce.isPurchased("product.donate.coffee") ||
                            ecommerce.isPurchased("product.donate.drink") ||
                            ecommerce.isPurchased("product.donate.cigarettes"))) {
                        interstitialAd.showAd();
                    }
                }
            });

            badgeColoringSetting = (SettingColoring) findViewById(R.id.badge_coloring);

            badgeColoringSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The picker is tinted with the current primary color; a choice is saved only
                    // once the upgrade product is owned, otherwise it starts that purchase and
                    // nothing changes.
                    new ColorDialogBuilder(SettingsNotifly.this)
                            .setCount(20)
                            .setClose(R.string.action_close)
                            .setColor(coloring.primary)
                            .setListener(new Colors.OnColorSelected() {
                                @Override
                                public void onSelected(final AppIcon icon) {
                                    if (!ecommerce.isPurchased("product.upgrade")) {
                                        ecommerce.purchase("product.upgrade");
                                    } else {
                                        if (behavior != null) {
                                            // The chosen icon's index is what gets stored;
                                            // onResume rebuilds the row's icon from it through
                                            // AppIcon.create.
                                            behavior.getSettings(SettingsNotifly.this).setBadgeColor(icon.index);
                                        }

                                        if (badgeColoringSetting != null) {
                                            badgeColoringSetting.setColoring(icon);
                                        }
                                    }
                                }
                            })
                            .show();

                }
            });

            coloringSetting = (SettingColoring) findViewById(R.id.coloring);

            coloringSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    new ColorDialogBuilder(SettingsNotifly.this)
                            .setCount(20)
                            .setClose(R.string.action_close)
                            .setColor(coloring.primary)
                            .setListener(new Colors.OnColorSelected() {
                                @Override
                                public void onSelected(final AppIcon icon) {
                                    // Unlike the badge color, a chosen main color retints the
                                    // whole activity through setColoring(icon, true) as well as
                                    // the row preview.
                                    if (!ecommerce.isPurchased("product.upgrade")) {
                                        ecommerce.purchase("product.upgrade");
                                    } else {
                                        if (behavior != null) {
                                            behavior.getSettings(SettingsNotifly.this).setColor(icon.index);
                                        }

                                        setColoring(icon, true);
                                        coloringSetting.setColoring(icon);
                                    }
                                }
                            })
                            .show();
                }
            });

            themeSetting = (SettingColoring) findViewById(R.id.theme);

            themeSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The two choices carry values 0 and 1, and the stored theme preselects one of
                    // them.
                    new ChoiceDialog(SettingsNotifly.this)
                            .setTitle(R.string.settings_notifly_theme)
                            .setClose(R.string.action_close)
                            .setColor(coloring.primary)
                            .setItems(new ChoiceDialog.Item[]{
                                    new ChoiceDialog.Item().setText(getString(R.string.settings_notifly_theme_light)).setValue(0),
                                    new ChoiceDialog.Item().setText(getString(R.string.settings_notifly_theme_dark)).setValue(1)
                            })
                            .setSelected(behavior.getSettings(SettingsNotifly.this).getTheme())
                            .setListener(new ChoiceDialog.OnItemSelected() {
                                @Override
                                public void onSelected(final ChoiceDialog dialog, final ChoiceDialog.Item item) {
                                    // Without the upgrade, a choice starts the purchase and closes
                                    // the dialog without saving; with it, the value is saved and
                                    // the row shows icon 20 for value 0 or 19 otherwise, the same
                                    // mapping onResume uses.
                                    if (!ecommerce.isPurchased("product.upgrade")) {
                                        ecommerce.purchase("product.upgrade");
                                        dialog.dismiss();
                                    } else {
                                        behavior.getSettings(SettingsNotifly.this).setTheme(item.getValue());
                                        themeSetting.setColoring(item.getValue() == 0 ? AppIcon.create(SettingsNotifly.this, 20) : AppIcon.create(SettingsNotifly.this, 19));
                                        dialog.dismiss();
                                    }
                                }
                            })
                            .show();
                }
            });

            // The features section and the multiply switch are shown only when behavior reports
            // the app as groupable; each calls isGroupable on its own.
            findViewById(R.id.features).setVisibility(behavior.isGroupable(this) ? View.VISIBLE : View.GONE);

            multiplySwitch = (SettingSwitch) findViewById(R.id.multiply);
            multiplySwitch.setVisibility(!behavior.isGroupable(this) ? View.GONE : View.VISIBLE);

            multiplySwitch.setListener(new SettingSwitch.OnCheckedListener() {
                @Override
                public void onChecked(boolean checked) {
                    if (behavior != null) {
                        behavior.getSettings(SettingsNotifly.this).setMultiply(checked);
                    }

                    if (!(ecommerce.isPurchased("product.upgrade") ||
                            ecommerce.isPurchased("product.donate.coffee") ||
                            ecommerce.isPurchased("product.donate.drink") ||
                            ecommerce.isPurchased("product.donate.cigarettes"))) {
                        interstitialAd.showAd();
                    }
                }
            });

            wakeSwitch = (SettingSwitch) findViewById(R.id.wake);

            wakeSwitch.setListener(new SettingSwitch.OnCheckedListener() {
                @Override
                public void onChecked(boolean checked) {
                    if (behavior != null) {
                        behavior.getSettings(SettingsNotifly.this).setWake(checked);
                    }

                    if (!(ecommerce.isPurchased("product.upgrade") ||
                            ecommerce.isPurchased("product.donate.coffee") ||
                            ecommerce.isPurchased("product.donate.drink") ||
                            ecommerce.isPurchased("product.donate.cigarettes"))) {
                        interstitialAd.showAd();
                    }
                }
            });

            bindedSwitch = (SettingSwitch) findViewById(R.id.binded);

            bindedSwitch.setListener(new SettingSwitch.OnCheckedListener() {
                @Override
                public void onChecked(boolean checked) {
                    if (behavior != null) {
                        behavior.getSettings(SettingsNotifly.this).setBinded(checked);
                    }
                }
            });

            cancelSwitch = (SettingSwitch) findViewById(R.id.cancel);

            cancelSwitch.setListener(new SettingSwitch.OnCheckedListener() {
                @Override
                public void onChecked(boolean checked) {
                    if (behavior != null) {
                        behavior.getSettings(SettingsNotifly.this).setCancel(checked);
                    }
                }
            });

            removeSwitch = (SettingSwitch) findViewById(R.id.remove);

            removeSwitch.setListener(new SettingSwitch.OnCheckedListener() {
                @Override
                public void onChecked(boolean checked) {
                    if (behavior != null) {
                        behavior.getSettings(SettingsNotifly.this).setRemove(checked);
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // nothing was set up when the activity finished early in onCreate
        if (ecommerce != null) {
            ecommerce.destroy();
            // Interstitial and banner are released together with ecommerce because all three are
            // created on the same setup path in onCreate.
            interstitialAd.release();
            bannerAd.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pause and resume are passed on to both ecommerce and the banner, in the same order.
        ecommerce.pause();
        bannerAd.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        ecommerce.resume();
        bannerAd.resume();
        // Visibility is recomputed on every resume with the same check as updateBannerVisibility,
        // so ownership is rechecked each time the screen returns to the front.
        bannerAd.setVisibility(ecommerce.isPurchased("product.upgrade") ||
                ecommerce.isPurchased("product.donate.coffee") ||
                ecommerce.isPurchased("product.donate.drink") ||
                ecommerce.isPurchased("product.donate.cigarettes")
                ? View.GONE
                : View.VISIBLE);

        // Views are refreshed from stored settings only when behavior exists; this mirrors what
        // the listeners in onCreate write.
        if (behavior != null) {
            // Each '$' in the summary string is replaced with the blocked-list size; a list of 3
            // entries puts "3" in its place.
            blockedSetting.setSummary(getString(R.string.settings_notifly_blocked_description).replace("$", String.valueOf(behavior.getSettings(SettingsNotifly.this).getBlocked().size())));

            // Stored as disabled, shown as enabled, hence the negation.
            enabledSwitch.setChecked(!behavior.getSettings(SettingsNotifly.this).isDisabled());

            badgeSwitch.setChecked(behavior.getSettings(SettingsNotifly.this).isBadge());
            multiplySwitch.setChecked(behavior.getSettings(SettingsNotifly.this).isMultiply());
            wakeSwitch.setChecked(behavior.getSettings(SettingsNotifly.this).isWake());
            bindedSwitch.setChecked(behavior.getSettings(SettingsNotifly.this).isBinded());
            cancelSwitch.setChecked(behavior.getSettings(SettingsNotifly.this).isCancel());
            removeSwitch.setChecked(behavior.getSettings(SettingsNotifly.this).isRemove());

            // Shows the avatar behavior builds, the same source getColorIndex uses for the
            // activity tint.
            coloringSetting.setColoring(behavior.buildAvatar(this));

            themeSetting.setColoring(behavior.getSettings(this).getTheme() == 0 ? AppIcon.create(SettingsNotifly.this, 20) : AppIcon.create(SettingsNotifly.this, 19));
            // The stored badge color index, read with 1 passed to getBadgeColor, becomes the row's
            // icon.
            badgeColoringSetting.setColoring(AppIcon.create(SettingsNotifly.this, behavior.getSettings(this).getBadgeColor(1)));
        }
    }
}
