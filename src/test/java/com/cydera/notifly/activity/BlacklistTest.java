/*
 * Checks end to end that blacklisting an app from the settings screens stops its heads. With
 * WhatsApp installed and reported in the foreground, a posted message first makes a head. The test
 * then opens Settings, follows the blacklist row into the Blacklist screen and ticks WhatsApp's
 * row. It expects the stored blacklist to hold only that package and the next post to start no
 * head.
 */
package com.cydera.notifly.activity;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import com.cydera.notifly.R;
import com.cydera.notifly.settings.BasePreferences.GlobalSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.Collections;

import static com.cydera.notifly.activity.Phone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BlacklistTest {

    @Test
    public void tickFromSettingsBlacklistsTheAppAndNoHeadShowsWhileItIsOpen() throws Exception {
        Phone.installWhatsApp();
        // Records WhatsApp moving to the foreground one second ago, the open state the test name
        // refers to. The first post still gives a head, so being in the foreground alone does not
        // hide it.
        shadowOf((UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE)).addEvent(
                ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(Phone.WHATSAPP)
                        .setTimeStamp(System.currentTimeMillis() - 1000)
                        .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        assertNotNull(Phone.post("Alice"));

        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        settings.findViewById(R.id.blacklist).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(Blacklist.class.getName(), next.getComponent().getClassName());

        Blacklist screen = Robolectric.buildActivity(Blacklist.class, next).setup().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measures and lays out the list by hand at 480x800 so that the RecyclerView creates its
        // row views and getChildAt(0) finds the first row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        CheckBox row = (CheckBox) list.getChildAt(0).findViewById(R.id.check);
        assertEquals("WhatsApp", row.getText().toString());

        // The click toggles the checkbox, and the package is expected to be written to
        // GlobalSettings at once, with no separate save step.
        row.performClick();
        assertEquals(Collections.singleton(Phone.WHATSAPP), new GlobalSettings(app()).getBlacklist());
        assertNull(Phone.post("Alice"));
    }
}
