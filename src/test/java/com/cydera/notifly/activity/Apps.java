/*
 * Registers fake apps with Robolectric's package manager so that screens listing installed apps
 * can find them. Each call installs one package, and its label is set as a fixed, non-localized
 * string.
 */
package com.cydera.notifly.activity;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Installs other apps on Robolectric's package manager, as the phone would have them. */
public final class Apps {

    public static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The app lists show this label, so tests can match rows by texts such as "WhatsApp".
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
}
