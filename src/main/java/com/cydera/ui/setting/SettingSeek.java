package com.cydera.ui.setting;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.cydera.ui.R;
import com.cydera.ui.Seek;

/**
 * A settings row with a Seek under its title. Reads android:max (default 100) besides the row's
 * attributes; the range starts at 0. The row itself is not clickable, the Seek takes the touches.
 */
public class SettingSeek extends Setting {

    private final Seek seek;

    public SettingSeek(final Context context) {
        this(context, null);
    }

    public SettingSeek(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        setClickable(false);
        setBackground(null);

        seek = new Seek(context);
        seek.setId(R.id.ui_setting_seek);
        // The stored value, set from code on resume, decides the position.
        seek.setSaveEnabled(false);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UiSetting);
        seek.setMax(a.getInt(R.styleable.UiSetting_android_max, 100));
        a.recycle();

        content.addView(seek, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnChangeListener(final Seek.OnChangeListener listener) {
        seek.setOnChangeListener(listener);
    }

    /**
     * Moves the Seek; the listener hears onChange(value, false) when the value differs.
     */
    public void setValue(final int value) {
        seek.setValue(value);
    }
}
