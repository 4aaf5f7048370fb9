package com.cydera.ui.setting;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.cydera.ui.R;
import com.cydera.ui.icon.AppIcon;

/**
 * A settings row that shows a colour as a round swatch at its end.
 */
public class SettingColoring extends Setting {

    private final GradientDrawable circle = new GradientDrawable();

    public SettingColoring(final Context context) {
        this(context, null);
    }

    public SettingColoring(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0);

        final View swatch = new View(context);
        swatch.setId(R.id.ui_setting_swatch);
        swatch.setBackground(circle);
        final int size = getResources().getDimensionPixelSize(R.dimen.ui_swatch_size);
        addControl(swatch, size, size);
    }

    /**
     * Paints the swatch with the icon's primary colour.
     */
    public void setColoring(final AppIcon icon) {
        circle.setColor(icon.primary);
    }
}
