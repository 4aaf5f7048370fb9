package com.cydera.notifly.util;

import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

/**
 * Images taken from a posted notification and from the app that posted it.
 */
public class NotificationExtractor {

    /**
     * The icon of the app that posted the notification, or null when the package is unknown.
     */
    public static Drawable getAppIcon(Context context, Notification notification, String packageName) {
        return AppResources.getIcon(context, AppResources.getAppInfo(context, packageName));
    }

    /**
     * The notification's large icon (the contact picture in messaging apps), or null without one.
     */
    public static Drawable getNotificationIcon(Context context, Notification notification) {
        if (notification == null) return null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && notification.getLargeIcon() != null)
            return notification.getLargeIcon().loadDrawable(context);
        if (notification.largeIcon != null)
            return new BitmapDrawable(context.getResources(), notification.largeIcon);
        return null;
    }

    /**
     * A drawable resource of another package (such as an action's icon), or null when it cannot
     * be loaded.
     */
    public static Drawable getDrawable(Context context, String packageName, int resId) {
        if (packageName == null || resId == 0) return null;
        try {
            Resources resources = context.getPackageManager().getResourcesForApplication(packageName);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    ? resources.getDrawable(resId, null) : resources.getDrawable(resId);
        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException exception) {
            return null;
        }
    }
}
