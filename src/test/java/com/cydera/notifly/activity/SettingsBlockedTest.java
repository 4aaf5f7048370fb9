/*
 * Tests the screen listing an app's blocked conversations. Without the package extra it finishes
 * on create. With Bob, Alice and Carol blocked for WhatsApp, the settings row shows the count and
 * opens the list sorted by name. Removing entries with the delete button or a swipe clears them
 * from the stored settings, after which a post from Alice starts a head again.
 */
package com.cydera.notifly.activity;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.TextView;

import com.cydera.notifly.R;
import com.cydera.notifly.settings.BasePreferences.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

import static com.cydera.notifly.activity.Phone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsBlockedTest {

    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // Runs pending main-looper work, such as adapter updates after a delete, before laying
        // out, so the returned holder reflects the current list.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Returns null when the position has no laid-out holder, for example when it is past the
        // end of the list.
        return list.findViewHolderForAdapterPosition(position);
    }

    private static String text(RecyclerView.ViewHolder row) {
        return ((TextView) row.itemView.findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void withoutThePackageExtraItFinishes() {
        assertTrue(Robolectric.buildActivity(SettingsBlocked.class).create().get().isFinishing());
    }

    @Test
    public void conversationsUnblockedByDeleteOrSwipeGetHeadsAgain() throws Exception {
        Phone.installWhatsApp();
        AppSettings stored = new AppSettings(app(), Phone.WHATSAPP);
        // The names are stored as Bob, Alice, Carol, but the screen shows Alice first, so it sorts
        // them rather than keeping insertion order.
        for (String name : new String[]{"Bob", "Alice", "Carol"}) stored.block(name);
        assertNull(Phone.post("Alice"));

        SettingsNotifly settings = Robolectric.buildActivity(SettingsNotifly.class, new Intent(app(), SettingsNotifly.class)
                .putExtra("com.cydera.notifly.PACKAGE", Phone.WHATSAPP)).setup().get();
        View blocked = settings.findViewById(R.id.blocked);
        // The summary starts with the number of blocked names, which is 3 here.
        assertTrue(((TextView) blocked.findViewById(com.cydera.ui.R.id.ui_setting_summary)).getText().toString().startsWith("3"));
        blocked.performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(Phone.WHATSAPP, next.getStringExtra("com.cydera.notifly.PACKAGE"));

        RecyclerView list = (RecyclerView) Robolectric.buildActivity(SettingsBlocked.class, next).setup().get()
                .findViewById(R.id.recycler);
        assertEquals(Arrays.asList("Alice", "Bob", "Carol"),
                Arrays.asList(text(row(list, 0)), text(row(list, 1)), text(row(list, 2))));

        // Position 0 is deleted twice: first Alice, then Bob once he has moved up to position 0,
        // leaving only Carol.
        row(list, 0).itemView.findViewById(R.id.delete).performClick();
        row(list, 0).itemView.findViewById(R.id.delete).performClick();
        assertEquals(Collections.singleton("Carol"), stored.getBlocked());

        // Takes the swipe handler from the list's first item decoration by reading its mCallback
        // field through reflection. The handler is called directly because no real touch gesture
        // runs in the test.
        ItemTouchHelper.Callback swipe = ReflectionHelpers.getField(list.getItemDecorationAt(0), "mCallback");
        swipe.onSwiped(row(list, 0), ItemTouchHelper.START);
        assertTrue(stored.getBlocked().isEmpty());
        // The adapter count must drop together with the stored set, so the list and the settings
        // stay in step.
        assertEquals(0, list.getAdapter().getItemCount());
        assertNotNull(Phone.post("Alice"));
    }
}
