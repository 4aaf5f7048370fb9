/*
 * Loads a raw text resource into a single string and shows it in a TextView when the screen is
 * created.
 */
package com.cydera.notifly.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.cydera.notifly.R;
import com.cydera.notifly.activity.navigation.BaseNavigationActivity;
import com.cydera.notifly.analytics.Analytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The change log, read from the plain text resource raw/changes.
 */
public class Changes extends BaseNavigationActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, Changes.class));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Analytics.sendScreenView(new Analytics.EventHit().setContext(getApplication()).setScreenName(getClass().getName()));
        navigation.select(6, false);

        ((TextView) findViewById(R.id.changes)).setText(readChanges());
    }

    /**
     * Reads the resource in 4096-byte chunks into memory and decodes it as UTF-8 only at the end,
     * so a multi-byte character split across two reads still decodes correctly.
     */
    private String readChanges() {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];

        // The try-with-resources closes the stream on both the normal path and the failing path.
        try (InputStream input = getResources().openRawResource(R.raw.changes)) {
            int read;
            while ((read = input.read(buffer)) != -1)
                output.write(buffer, 0, read);

            return output.toString("UTF-8");
        } catch (IOException exception) {
            return "";
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_changes;
    }
}
