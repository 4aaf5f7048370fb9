package com.cydera.flyper;

import android.content.Context;
import android.view.WindowManager;

/**
 * An optional window shown behind a popup while it is open; it takes no touches.
 */
public abstract class Overlay extends Flyper {

    public abstract static class Builder extends Flyper.Builder {
        public Builder(Context context) {
            super(context);
        }
    }

    protected Overlay(Context context) {
        super(context);
    }

    @Override
    WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams layout = super.createLayoutParams();
        layout.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        return layout;
    }
}
