/*
 * Tests the per-app settings screen for WhatsApp, opened with its package in the
 * com.cydera.notifly.PACKAGE extra. The toggles are checked through their effects: disabling the
 * app stops heads, and the wake toggle takes a wake lock for the next head. Colour picks are saved
 * and recolour the toolbar and swatch only when the upgrade is marked purchased. Without the
 * upgrade, colour and theme picks close the dialog, save nothing and log one purchase attempt
 * each.
 */
package com.cydera.notifly.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;

import com.cydera.notifly.R;
import com.cydera.notifly.ecommerce.GoogleEcommerce;
import com.cydera.notifly.settings.BasePreferences.AppSettings;
import com.cydera.ui.icon.AppIcon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

import static com.cydera.notifly.activity.Phone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsNotiflyTest {

    /**
     * Reads the same stored WhatsApp preferences the screen writes, so the assertions see the
     * screen's changes.
     */
    private final AppSettings stored = new AppSettings(app(), Phone.WHATSAPP);

    @Before
    public void whatsApp() throws Exception {
        Phone.installWhatsApp();
    }

    @After
    public void unpaid() {
        // The purchased flag is set through a static call, so it is reset here rather than carried
        // into the next test.
        GoogleEcommerce.setPurchased("product.upgrade", false);
    }

    private static SettingsNotifly open() {
        return Robolectric.buildActivity(SettingsNotifly.class, new Intent(app(), SettingsNotifly.class)
                .putExtra("com.cydera.notifly.PACKAGE", Phone.WHATSAPP)).setup().get();
    }

    /**
     * Clicks the row to open the colour dialog, then taps the swatch at index in its colour grid.
     * It returns the dialog so callers can check that it closed.
     */
    private static AlertDialog pickColour(SettingsNotifly screen, int row, int index) {
        screen.findViewById(row).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((ViewGroup) dialog.findViewById(com.cydera.ui.R.id.ui_colors)).getChildAt(index).performClick();
        return dialog;
    }

    private static int toolbarColour(SettingsNotifly screen) {
        return ((ColorDrawable) screen.findViewById(R.id.toolbar).getBackground()).getColor();
    }

    @Test
    public void withoutThePackageExtraItFinishes() {
        assertTrue(Robolectric.buildActivity(SettingsNotifly.class).create().get().isFinishing());
    }

    @Test
    public void disablingTheAppStopsItsHeads() {
        SettingsNotifly screen = open();
        assertEquals("WhatsApp", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertNotNull(Phone.post("Alice"));

        screen.findViewById(R.id.enabled).performClick();
        assertTrue(stored.isDisabled());
        assertNull(Phone.post("Alice"));
    }

    @Test
    public void wakeToggleWakesTheScreenForANewHead() {
        SettingsNotifly screen = open();
        assertNotNull(Phone.post("Alice"));
        // With wake off, the first head leaves the latest wake lock not held.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        screen.findViewById(R.id.wake).performClick();
        assertTrue(stored.isWake());
        assertNotNull(Phone.post("Alice"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void upgradedColourPickColoursTheAppAndTheScreen() {
        GoogleEcommerce.setPurchased("product.upgrade", true);
        SettingsNotifly screen = open();
        // Before any pick, the toolbar colour equals the primary colour AppIcon gives for index
        // 10.
        assertEquals(AppIcon.create(screen, 10).primary, toolbarColour(screen));

        assertFalse(pickColour(screen, R.id.coloring, 6).isShowing());
        // Index 6 in the dialog is stored as colouring value 6; the -1 passed in is only the
        // fallback for an unset value.
        assertEquals(6, stored.getColoring(-1));
        // Advances the main looper by one second so that any delayed toolbar recolouring has run
        // before the colours are compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(AppIcon.create(screen, 6).primary, toolbarColour(screen));
        assertEquals(AppIcon.create(screen, 6).primary, ((GradientDrawable) screen.findViewById(R.id.coloring)
                .findViewById(com.cydera.ui.R.id.ui_setting_swatch).getBackground()).getColor().getDefaultColor());
    }

    @Test
    public void colourAndThemePicksWithoutUpgradeStartThePurchaseAndSaveNothing() {
        SettingsNotifly screen = open();

        assertFalse(pickColour(screen, R.id.badge_coloring, 6).isShowing());
        screen.findViewById(R.id.theme).performClick();
        AlertDialog theme = (AlertDialog) ShadowDialog.getLatestDialog();
        // Taps theme position 1; without the upgrade the stored theme stays at 0.
        theme.getListView().performItemClick(null, 1, 1);

        assertFalse(theme.isShowing());
        assertEquals(-1, stored.getBadgeColor(-1));
        assertEquals(0, stored.getTheme());
        // Two GoogleEcommerce log entries are expected, one for each pick that started a purchase
        // instead of saving.
        assertEquals(2, ShadowLog.getLogsForTag("GoogleEcommerce").size());
    }
}
