package com.cydera.ui.compat;

import android.os.Build;

/**
 * Platform level checks.
 */
public class Versions {

    /**
     * NotificationListenerService.cancelNotification(String key) exists from LOLLIPOP (21) on.
     */
    public static boolean isNotificationKeyApi() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * setNotificationsShown, called before cancelling by key, exists from O (26) on.
     */
    public static boolean needsShownWorkaround() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
