/*
 * Each call to show builds a new Colors view and a new dialog from the stored fields, so one
 * builder can be shown more than once. The swatches sit in a FrameLayout with top and side padding
 * and are centred horizontally. The swatch listener is attached after create so it can capture the
 * dialog and dismiss it.
 */
package com.cydera.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.cydera.ui.R;
import com.cydera.ui.icon.AppIcon;
import com.cydera.ui.widget.Colors;

/**
 * Builds and shows a dialog of palette swatches (a Colors view with id ui_colors) and a close
 * button. A pick reports the AppIcon to the listener, then closes the dialog.
 */
public class ColorDialogBuilder {

    private final Context context;

    /**
     * The setters only store values and nothing is read until show, so they may be called in any
     * order.
     */
    private int count;
    private int close;
    private int color;
    private Colors.OnColorSelected listener;

    public ColorDialogBuilder(final Context context) {
        this.context = context;
    }

    public ColorDialogBuilder setCount(final int count) {
        this.count = count;
        return this;
    }

    /**
     * The close button's text; 0 shows no button.
     */
    public ColorDialogBuilder setClose(final int close) {
        this.close = close;
        return this;
    }

    /**
     * The colour of the dialog's button; 0 keeps the theme's.
     */
    public ColorDialogBuilder setColor(final int color) {
        this.color = color;
        return this;
    }

    public ColorDialogBuilder setListener(final Colors.OnColorSelected listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        final Colors colors = new Colors(context);
        colors.setId(R.id.ui_colors);
        colors.setCount(count);

        final int padding = context.getResources().getDimensionPixelSize(R.dimen.ui_padding);
        final FrameLayout frame = new FrameLayout(context);
        frame.setPadding(padding, padding, padding, 0);
        frame.addView(colors, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));

        final AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(frame);
        if (close != 0) {
            builder.setNegativeButton(close, null);
        }

        final AlertDialog dialog = builder.create();

        colors.setListener(new Colors.OnColorSelected() {
            @Override
            public void onSelected(final AppIcon icon) {
                if (listener != null) {
                    listener.onSelected(icon);
                }

                // Dismissal comes after the listener call, so a pick closes the dialog even when
                // no listener is set.
                dialog.dismiss();
            }
        });

        dialog.show();

        // The button exists only after show, so it is tinted afterwards. The close check matters
        // because, without a negative button, getButton returns null.
        if (color != 0 && close != 0) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color);
        }
    }
}
