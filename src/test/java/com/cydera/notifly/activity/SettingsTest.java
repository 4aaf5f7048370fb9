/*
 * Tests the global Settings screen against the stored GlobalSettings and the heads FlyperService
 * draws. Size picks are saved and size the next head window only when the upgrade is purchased;
 * otherwise the pick logs a purchase and the screen keeps showing medium. The grouping toggle
 * switches head ids from one per conversation to one per app. The lock-screen switch adds the
 * show-when-locked flag to the next head window, and the seek bars store their values and show the
 * stored values again after a pause and resume.
 */
package com.cydera.notifly.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.Checkable;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydera.notifly.R;
import com.cydera.notifly.ecommerce.GoogleEcommerce;
import com.cydera.notifly.flyper.service.FlyperService;
import com.cydera.notifly.settings.BasePreferences.GlobalSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.List;

import static com.cydera.notifly.activity.Phone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Uses the same preferences as the screen, so both sides of each check read the same values.
     */
    private final GlobalSettings stored = new GlobalSettings(app());

    @After
    public void unpaid() {
        GoogleEcommerce.setPurchased("product.upgrade", false);
    }

    private static AlertDialog pickSize(Settings screen, int item) {
        screen.findViewById(R.id.size).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item positions follow the size list; in the upgraded test, position 2 is the large size.
        dialog.getListView().performItemClick(null, item, item);
        return dialog;
    }

    private static List<View> windows() {
        // Returns the views added through the window manager; heads drawn by FlyperService appear
        // here as windows.
        return ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private static String summary(View row) {
        return ((TextView) row.findViewById(com.cydera.ui.R.id.ui_setting_summary)).getText().toString();
    }

    @Test
    public void upgradedSizePickIsStoredAndSizesTheNextHead() throws Exception {
        GoogleEcommerce.setPurchased("product.upgrade", true);
        Settings screen = Robolectric.buildActivity(Settings.class).setup().get();
        int large = app().getResources().getDimensionPixelSize(R.dimen.size_l);

        assertFalse(pickSize(screen, 2).isShowing());
        // The stored value is the pixel size of size_l, not the list index, so it is compared with
        // the dimension resource.
        assertEquals(large, stored.getSize(0));
        assertEquals(screen.getString(R.string.settings_size_large), summary(screen.findViewById(R.id.size)));

        Phone.installWhatsApp();
        // Phone.post returns the intent NotificationService started for the head. Passing it to
        // FlyperService and running startCommand makes the service add the head window.
        Robolectric.buildService(FlyperService.class, Phone.post("Alice")).create().startCommand(0, 1);
        boolean sized = false;
        // Any window with the large width passes the check, since other windows may already be
        // present.
        for (View window : windows())
            sized |= window.getLayoutParams().width == large;
        assertTrue("a head window of the picked size", sized);
    }

    @Test
    public void sizePickWithoutUpgradeStartsThePurchaseAndSavesNothing() {
        Settings screen = Robolectric.buildActivity(Settings.class).setup().get();

        assertFalse(pickSize(screen, 0).isShowing());
        // The -1 fallback coming back shows that nothing was stored, and the summary below still
        // reads medium.
        assertEquals(-1, stored.getSize(-1));
        assertEquals(screen.getString(R.string.settings_size_medium), summary(screen.findViewById(R.id.size)));
        assertTrue(ShadowLog.getLogsForTag("GoogleEcommerce").get(0).msg.contains("product.upgrade"));
    }

    @Test
    public void groupingToggleIsStoredReadBackAndGroupsHeadsByApp() throws Exception {
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
        View grouping = controller.get().findViewById(R.id.grouping);
        Checkable shown = (Checkable) grouping.findViewById(com.cydera.ui.R.id.ui_setting_switch);
        Phone.installWhatsApp();
        // With grouping off, the head id is the hash of the package, a dot and the conversation
        // title, as in "com.whatsapp.Alice". With grouping on, it is the hash of the package
        // alone, so all conversations of an app share one head.
        assertEquals("com.whatsapp.Alice".hashCode(), Phone.post("Alice").getLongExtra("com.cydera.flyper.ID", 0));

        grouping.performClick();
        assertTrue(stored.isGrouping() && shown.isChecked());
        assertEquals("com.whatsapp".hashCode(), Phone.post("Alice").getLongExtra("com.cydera.flyper.ID", 0));

        // Changes the stored value behind the screen's back, then pauses and resumes, to check
        // that the switch is read back from storage on resume.
        stored.setGrouping(false);
        controller.pause().resume();
        assertFalse(shown.isChecked());
        assertFalse(stored.isGrouping());
    }

    @Test
    public void lockscreenSwitchShowsTheNextHeadsOverTheLockScreen() throws Exception {
        View lockscreen = Robolectric.buildActivity(Settings.class).setup().get().findViewById(R.id.lockscreen);
        Phone.installWhatsApp();

        lockscreen.performClick();
        // The switch is turned on for Alice's head and off again for Bob's, so only the first
        // window should carry FLAG_SHOW_WHEN_LOCKED.
        assertTrue(overLockScreen(Phone.post("Alice")));
        lockscreen.performClick();
        assertFalse(overLockScreen(Phone.post("Bob")));
    }

    /** Shows the head FlyperService makes for the intent; whether its window shows over the lock screen. */
    private static boolean overLockScreen(Intent head) {
        Robolectric.buildService(FlyperService.class, head).create().startCommand(0, 1);
        List<View> windows = windows();
        // Reads the last window added, taken to be the head just drawn, and tests its
        // FLAG_SHOW_WHEN_LOCKED bit.
        int flags = ((WindowManager.LayoutParams) windows.get(windows.size() - 1).getLayoutParams()).flags;
        return (flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0;
    }

    @Test
    public void seeksStoreTheirValueAndShowTheStoredOneOnResume() {
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
        SeekBar border = (SeekBar) controller.get().findViewById(R.id.border).findViewById(com.cydera.ui.R.id.ui_setting_seek);
        SeekBar offset = (SeekBar) controller.get().findViewById(R.id.offset).findViewById(com.cydera.ui.R.id.ui_setting_seek);

        // setProgress fires the bar's change listener, which is expected to store 3 right away.
        border.setProgress(3);
        assertEquals(3, stored.getBorder());

        stored.setOffset(7);
        controller.pause().resume();
        assertEquals(7, offset.getProgress());
        // The border bar still shows the 3 stored earlier, so resume reloads both bars from
        // storage without resetting either one.
        assertEquals(3, border.getProgress());
    }
}
