package com.cydera.ui.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridLayout;

import com.cydera.ui.R;
import com.cydera.ui.icon.AppIcon;

/**
 * A grid of round swatches, one per AppIcon palette index from 0 to count - 1, in that order. A
 * tap on a swatch reports its AppIcon. Reads no XML attributes.
 */
public class Colors extends GridLayout {

    public interface OnColorSelected {
        void onSelected(AppIcon icon);
    }

    private OnColorSelected listener;

    public Colors(final Context context) {
        this(context, null);
    }

    public Colors(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        setColumnCount(getResources().getInteger(R.integer.ui_colors_columns));
    }

    public void setListener(final OnColorSelected listener) {
        this.listener = listener;
    }

    /**
     * Rebuilds the grid with the first count palette colours.
     */
    public void setCount(final int count) {
        removeAllViews();

        final int size = getResources().getDimensionPixelSize(R.dimen.ui_colors_swatch_size);
        final int margin = getResources().getDimensionPixelSize(R.dimen.ui_padding_small);

        for (int index = 0; index < count; index++) {
            final AppIcon icon = AppIcon.create(getContext(), index);

            final GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(icon.primary);

            final View swatch = new View(getContext());
            swatch.setBackground(circle);
            swatch.setClickable(true);
            swatch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (listener != null) {
                        listener.onSelected(icon);
                    }
                }
            });

            final LayoutParams params = new LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(margin, margin, margin, margin);
            addView(swatch, params);
        }
    }
}
