/*
 * Builds the whole row in code in the constructor. The row itself is set up as horizontal,
 * vertically centred and clickable. It then adds the icon and a vertical content column with the
 * title and summary, and fills these from the UiSetting attributes. The column has zero width and
 * weight 1, so it takes whatever space the icon and any control added later through addControl
 * leave. A missing icon or empty summary is set to GONE rather than left blank, so it takes no
 * space.
 */
package com.cydera.ui.setting;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydera.ui.R;

/**
 * A clickable settings row: an optional icon, a title and a summary (hidden while empty). Reads
 * android:title, android:summary and android:icon from XML. Subclasses add their control to the
 * row or, below the texts, to {@link #content}.
 */
public class Setting extends LinearLayout {

    protected final ImageView icon;
    protected final LinearLayout content;
    protected final TextView title;
    protected final TextView summary;

    public Setting(final Context context) {
        this(context, null);
    }

    public Setting(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.ui_setting_height));
        final int padding = getResources().getDimensionPixelSize(R.dimen.ui_padding);
        // Vertical padding is half the horizontal one. For example, a ui_padding of 16 px gives 16
        // px left and right and 8 px top and bottom.
        setPadding(padding, padding / 2, padding, padding / 2);
        setClickable(true);

        // The theme's pressed feedback, unless the layout gives a background of its own.
        if (getBackground() == null) {
            final TypedValue value = new TypedValue();
            // resolveAttribute returns false when the theme lacks the attribute, and the row then
            // keeps no background.
            if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true)) {
                setBackgroundResource(value.resourceId);
            }
        }

        final int iconSize = getResources().getDimensionPixelSize(R.dimen.ui_icon_size);
        icon = new ImageView(context);
        icon.setId(R.id.ui_setting_icon);
        // SRC_IN paints the icon's opaque pixels in ui_icon and keeps the drawable's alpha shape.
        icon.setColorFilter(getResources().getColor(R.color.ui_icon), PorterDuff.Mode.SRC_IN);
        final LayoutParams iconParams = new LayoutParams(iconSize, iconSize);
        iconParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.ui_icon_margin);
        addView(icon, iconParams);

        content = new LinearLayout(context);
        content.setOrientation(VERTICAL);
        addView(content, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        title = new TextView(context);
        title.setId(R.id.ui_setting_title);
        title.setTextColor(getResources().getColor(R.color.ui_text_primary));
        // getDimension already returns pixels, so the size is given in COMPLEX_UNIT_PX to avoid
        // scaling it a second time.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ui_text_title));
        content.addView(title);

        summary = new TextView(context);
        summary.setId(R.id.ui_setting_summary);
        summary.setTextColor(getResources().getColor(R.color.ui_text_secondary));
        summary.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ui_text_summary));
        content.addView(summary);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UiSetting);
        title.setText(a.getText(R.styleable.UiSetting_android_title));
        final CharSequence text = a.getText(R.styleable.UiSetting_android_summary);
        final Drawable drawable = a.getDrawable(R.styleable.UiSetting_android_icon);
        // Recycling happens only after the text and drawable have been read out, and those stay
        // usable afterwards.
        a.recycle();

        summary.setText(text);
        summary.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        icon.setImageDrawable(drawable);
        icon.setVisibility(drawable == null ? GONE : VISIBLE);
    }

    /**
     * Replaces the line under the title; an empty text hides it.
     */
    public void setSummary(final String text) {
        summary.setText(text);
        summary.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    /**
     * Adds a control at the row's end, after the texts.
     */
    protected void addControl(final View view, final int width, final int height) {
        // width and height are LinearLayout sizes, in pixels or MATCH_PARENT/WRAP_CONTENT. The
        // left margin keeps the control ui_padding away from the text column.
        final LayoutParams params = new LayoutParams(width, height);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.ui_padding);
        addView(view, params);
    }
}
