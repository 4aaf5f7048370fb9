package com.b.a;

import android.util.Log;

/**
 * Stand-in for the crash reporter (obfuscated com.b.a.a_2), which is not served: it only logs the
 * reported Throwable.
 */
public class a_2 {

    public static void a(Throwable throwable) {
        Log.e("a_2", "Reported exception", throwable);
    }
}
