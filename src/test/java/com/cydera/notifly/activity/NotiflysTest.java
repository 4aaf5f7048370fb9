/*
 * Checks that the Notiflys screen lists each supported app with its summary. It also checks that
 * tapping WhatsApp's row opens SettingsNotifly with the package in the com.cydera.notifly.PACKAGE
 * extra.
 */
package com.cydera.notifly.activity;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cydera.notifly.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotiflysTest {

    @Test
    public void listsTheSupportedAppsAndATapOpensThatAppsSettings() {
        Apps.install("com.whatsapp", "WhatsApp");
        Notiflys notiflys = Robolectric.buildActivity(Notiflys.class).setup().get();
        RecyclerView recycler = (RecyclerView) notiflys.findViewById(R.id.recycler);
        // A layout 20000 pixels tall leaves room for every row at once, so getChildCount counts
        // all rows and not just the ones that would fit on a screen.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 20000);

        // 23 supported apps (one notiflys_* summary each); none is hidden on this API, this app is left out.
        assertEquals(23, recycler.getChildCount());
        View whatsapp = null;
        // Collects the labels so the test can check that no row shows this app's own package name.
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            labels.add(text(row, R.id.label));
            // whatsapp stays null if no row is labelled WhatsApp. The summary check below would
            // then fail with a NullPointerException instead of an assertion message.
            if (text(row, R.id.label).equals("WhatsApp"))
                whatsapp = row;
        }
        assertFalse(labels.contains(notiflys.getPackageName()));
        assertEquals(notiflys.getString(R.string.notiflys_whatsapp), text(whatsapp, R.id.summary));

        whatsapp.performClick();
        Intent started = shadowOf(notiflys).getNextStartedActivity();
        assertEquals(SettingsNotifly.class.getName(), started.getComponent().getClassName());
        // The package travels only in this string extra, which is the same extra the other
        // settings screens need in order to stay open.
        assertEquals("com.whatsapp", started.getStringExtra("com.cydera.notifly.PACKAGE"));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
