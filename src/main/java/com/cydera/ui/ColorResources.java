/*
 * Picks the getColor overload by API level: the theme-aware two-argument form from Marshmallow on,
 * and the one-argument form before.
 */
package com.cydera.ui;

import android.content.res.Resources;
import android.os.Build;

/**
 * Colour lookup that works on every API level.
 */
public class ColorResources {

    /**
     * Only the branch below API 23 reaches the deprecated overload.
     */
    @SuppressWarnings("deprecation")
    public static int getColor(Resources resources, int colorRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return resources.getColor(colorRes, null);
        }

        return resources.getColor(colorRes);
    }
}
