package com.cydera.ui.setting;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

import com.cydera.ui.R;

/**
 * A settings row with a switch at its end. A click anywhere on the row toggles the switch and tells
 * the listener; setChecked from code only shows the value and tells no one.
 */
public class SettingSwitch extends Setting {

    public interface OnCheckedListener {
        void onChecked(boolean checked);
    }

    private final SwitchCompat switchView;

    private OnCheckedListener listener;

    public SettingSwitch(final Context context) {
        this(context, null);
    }

    public SettingSwitch(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        switchView = new SwitchCompat(context);
        switchView.setId(R.id.ui_setting_switch);
        // The row takes every touch, and the stored value (not saved view state) decides the
        // position, so the switch neither handles clicks nor saves its state.
        switchView.setClickable(false);
        switchView.setFocusable(false);
        switchView.setSaveEnabled(false);
        addControl(switchView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    public void setListener(final OnCheckedListener listener) {
        this.listener = listener;
    }

    public void setChecked(final boolean checked) {
        switchView.setChecked(checked);
    }

    @Override
    public boolean performClick() {
        switchView.setChecked(!switchView.isChecked());

        if (listener != null) {
            listener.onChecked(switchView.isChecked());
        }

        return super.performClick();
    }
}
