package com.cydera.notifly.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * Label, icon and install state of other apps, through the PackageManager.
 */
public class AppResources {

    /**
     * The package's ApplicationInfo, or null when it is not installed.
     */
    public static ApplicationInfo getAppInfo(Context context, String packageName) {
        if (packageName == null) return null;
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException exception) {
            return null;
        }
    }

    /**
     * The app's label, or null for a null info (an app that is not installed).
     */
    public static String getLabel(Context context, ApplicationInfo info) {
        if (info == null) return null;
        CharSequence label = context.getPackageManager().getApplicationLabel(info);
        return label != null ? label.toString() : null;
    }

    /**
     * The app's icon, or null for a null info (an app that is not installed).
     */
    public static Drawable getIcon(Context context, ApplicationInfo info) {
        if (info == null) return null;
        return context.getPackageManager().getApplicationIcon(info);
    }

    public static boolean isInstalled(Context context, String packageName) {
        return getAppInfo(context, packageName) != null;
    }
}
