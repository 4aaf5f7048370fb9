package com.cydera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView of the ui library. setColoring sets the text colour; subclasses such as Button give it
 * their own meaning.
 */
public class Text extends TextView {

    public Text(Context context) {
        super(context);
    }

    public Text(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Text(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Text setColoring(int color) {
        setTextColor(color);
        return this;
    }
}
