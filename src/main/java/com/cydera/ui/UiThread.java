package com.cydera.ui;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main (UI) thread through a Handler on the main Looper.
 */
public class UiThread {

    private static Handler handler;

    private static synchronized Handler getHandler() {
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        return handler;
    }

    public static void post(Runnable runnable) {
        getHandler().post(runnable);
    }

    public static void post(Runnable runnable, long delayMs) {
        getHandler().postDelayed(runnable, delayMs);
    }
}
