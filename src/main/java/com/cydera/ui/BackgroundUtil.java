/*
 * Passes the drawable straight to View.setBackground, so null clears the background.
 */
package com.cydera.ui;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Sets a view's background drawable.
 */
public class BackgroundUtil {

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }
}
