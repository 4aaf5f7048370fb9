package com.cydera.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydera.ui.UiThread;

/**
 * A message with an undo action at the bottom of the screen that removes itself after a while.
 * It sits in its own overlay window, because the container it is shown for is usually closed
 * right after (a blocked conversation closes its popup); it takes the container's width when
 * that is known.
 */
public class UndoBar {

    private static final long DURATION = 3500;

    public static void show(final Context context, String message, String action, int color, ViewGroup container, final Action listener) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final LinearLayout bar = new LinearLayout(context);
        final boolean[] shown = {true};
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);

        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        bar.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView undo = new TextView(context);
        undo.setText(action);
        undo.setTextColor(Color.WHITE);
        undo.setTypeface(null, Typeface.BOLD);
        undo.setPadding(padding, 0, 0, 0);
        bar.addView(undo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(color);
        bar.setPadding(padding, padding, padding, padding);

        final Runnable remove = new Runnable() {
            @Override
            public void run() {
                if (shown[0]) {
                    shown[0] = false;
                    windowManager.removeView(bar);
                }
            }
        };

        // The action runs once; the bar goes with it.
        undo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shown[0]) {
                    listener.onAction(context);
                    remove.run();
                }
            }
        });

        @SuppressWarnings("deprecation")
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                container.getWidth() > 0 ? container.getWidth() : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        windowManager.addView(bar, params);
        UiThread.post(remove, DURATION);
    }

    public interface Action {
        void onAction(Context context);
    }
}
