/*
 * Both paths build their shapes with one corner radius. On Lollipop the fill is the ripple's
 * content and a white shape of the same outline is its mask, which keeps the ripple inside the
 * rounded corners. Earlier, the pressed state draws the selector shape layered over the fill. The
 * two-argument create gives square corners.
 */
package com.cydera.ui;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;

/**
 * Pressable backgrounds: a fill colour (0 is transparent) with a selector colour shown while
 * pressed. A ripple on API 21 and later, a state list before that.
 */
public class RippleDrawables {

    public static Drawable create(int color, int selector) {
        return create(0, color, selector);
    }

    public static Drawable create(int radius, int color, int selector) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new RippleDrawable(ColorStateList.valueOf(selector), shape(radius, color), shape(radius, Color.WHITE));
        }

        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed},
                new LayerDrawable(new Drawable[]{shape(radius, color), shape(radius, selector)}));
        // The empty state set matches every state, so it is added after the pressed entry, which
        // the StateListDrawable checks first.
        drawable.addState(new int[]{}, shape(radius, color));

        return drawable;
    }

    private static Drawable shape(int radius, int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(radius);

        return shape;
    }
}
