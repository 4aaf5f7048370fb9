/*
 * Adds a padded white-on-dark TextView with the given string resource along the bottom of the
 * container, then hands UiThread.post a task with DURATION (2500 ms) that takes it out again.
 */
package com.cydera.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cydera.ui.UiThread;

/**
 * A short message at the bottom of a container that removes itself after a while.
 */
public class Notice {

    private static final long DURATION = 2500;

    public static void show(Context context, int message, final ViewGroup container) {
        final TextView notice = new TextView(context);
        // 8 dp in pixels, rounded: at density 2.0 this is 16 px.
        int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);

        notice.setText(message);
        notice.setTextColor(Color.WHITE);
        notice.setBackgroundColor(0xE0323232);
        notice.setPadding(padding, padding, padding, padding);
        // Gravity.BOTTOM in FrameLayout params only places the notice when the container lays out
        // its children as a FrameLayout does, since the parameter is typed as any ViewGroup.
        container.addView(notice, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        UiThread.post(new Runnable() {
            @Override
            public void run() {
                container.removeView(notice);
            }
        }, DURATION);
    }
}
