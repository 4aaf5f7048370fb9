package com.cydera.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A SeekBar whose single listener hears every change of the value, with fromUser false when the
 * value was set from code. Reads the usual ProgressBar attributes (android:max) from XML.
 */
public class Seek extends AppCompatSeekBar {

    /**
     * Called with the new value whenever it changes, by the user's drag or by setValue.
     */
    public interface OnChangeListener {
        void onChange(int value, boolean fromUser);
    }

    public Seek(final Context context) {
        this(context, null);
    }

    public Seek(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnChangeListener(final OnChangeListener listener) {
        setOnSeekBarChangeListener(listener == null ? null : new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                listener.onChange(progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });
    }

    /**
     * Moves the thumb; the listener hears onChange(value, false) when the value differs. A value
     * outside 0..max is clamped.
     */
    public void setValue(final int value) {
        setProgress(value);
    }
}
