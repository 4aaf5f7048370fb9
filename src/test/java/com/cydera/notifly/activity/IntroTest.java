/*
 * Tests the Intro screen, which the manifest makes the launcher activity. It covers the title and
 * access status on launch, the demo button posting a notification, and the three buttons for
 * notification access, drawing over other apps and usage access. The last test first leaves all
 * three off and checks that each button starts the matching system settings screen. It then grants
 * all three in Robolectric and pauses and resumes the activity, expecting every status to read on
 * and every button to be gone.
 */
package com.cydera.notifly.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.cydera.notifly.R;
import com.cydera.notifly.service.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    @Test
    public void launcherStartsIntroWithItsLayout() throws Exception {
        // Resolves the launcher the way a launcher would, by querying MAIN/LAUNCHER activities in
        // this package. The test therefore fails if the manifest points the launcher at another
        // activity.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0).activityInfo.name;
        assertEquals(Intro.class.getName(), name);

        Activity intro = Robolectric.buildActivity(Intro.class, launcher).setup().get();
        Toolbar toolbar = (Toolbar) intro.findViewById(R.id.toolbar);
        assertEquals(intro.getString(R.string.app), toolbar.getTitle().toString());
        assertEquals(intro.getString(R.string.intro_access_off),
                ((TextView) intro.findViewById(R.id.access_status)).getText().toString());
        assertNotNull(intro.findViewById(R.id.demo));
    }

    @Test
    public void demoButtonPostsTheDemoNotification() {
        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();

        intro.findViewById(R.id.demo).performClick();

        // The demo is looked up by its notification id, so this only passes if the app posts the
        // demo under that same id.
        Notification demo = shadowOf((NotificationManager) intro.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(12052015);
        assertNotNull(demo);
        // The demo title may be any of three strings, so the test accepts each of them instead of
        // one fixed title.
        assertTrue(Arrays.asList(intro.getString(R.string.notifly_1), intro.getString(R.string.notifly_2),
                intro.getString(R.string.notifly_3)).contains(String.valueOf(demo.extras.getCharSequence(Notification.EXTRA_TITLE))));
    }

    /** While access, the overlay permission or usage access is off its button opens the system screen; once on, it hides. */
    @Test
    public void accessOverlayAndUsageButtonsShowWhileOffAndOpenTheSystemScreens() {
        Context app = RuntimeEnvironment.getApplication();
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_DEFAULT leaves usage access ungranted, so the usage row starts in its off state.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        ActivityController<Intro> controller = Robolectric.buildActivity(Intro.class).setup();
        Intro intro = controller.get();
        View access = intro.findViewById(R.id.access);
        View overlay = intro.findViewById(R.id.overlay);
        View usage = intro.findViewById(R.id.usage);
        assertEquals(intro.getString(R.string.intro_overlay_off), text(intro, R.id.overlay_status));
        assertEquals(intro.getString(R.string.intro_usage_off), text(intro, R.id.usage_status));

        // getNextStartedActivity removes each intent it returns, so reading it right after each
        // click gives one intent per button, in click order.
        access.performClick();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(intro).getNextStartedActivity().getAction());
        overlay.performClick();
        Intent permission = shadowOf(intro).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, permission.getAction());
        // The overlay intent carries this package as a package: URI, so the system screen opens
        // for this app.
        assertEquals("package:" + intro.getPackageName(), permission.getDataString());
        usage.performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(intro).getNextStartedActivity().getAction());

        // The access status is expected to turn on once NotificationService appears among the
        // running services reported by the activity manager.
        ActivityManager.RunningServiceInfo listener = new ActivityManager.RunningServiceInfo();
        listener.service = new ComponentName(intro, NotificationService.class);
        shadowOf((ActivityManager) intro.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(listener));
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Pausing and resuming makes the screen read the three states again. This is the step that
        // lets it see the grants made above.
        controller.pause().resume();

        assertEquals(intro.getString(R.string.intro_access_on), text(intro, R.id.access_status));
        assertEquals(View.GONE, access.getVisibility());
        assertEquals(intro.getString(R.string.intro_overlay_on), text(intro, R.id.overlay_status));
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(intro.getString(R.string.intro_usage_on), text(intro, R.id.usage_status));
        assertEquals(View.GONE, usage.getVisibility());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
