/*
 * Manages the window a head opens below itself. Head.attach fills head and overlay. show resets
 * the visible height, shows the overlay, adds its own window and moves the head to the top, and
 * onHide undoes these steps. A layout listener reports each change of the visible frame, such as a
 * keyboard opening, through onScreenChanged. maxHeight caps the Root's measured height.
 */
package com.cydera.flyper;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

/**
 * The card a head opens: its own window below the head, closed by a tap on the head, the back
 * key or a touch outside.
 */
public abstract class Popup extends Flyper {

    public abstract static class Builder extends Flyper.Builder {
        public Builder(Context context) {
            super(context);
        }
    }

    public abstract static class Factory extends Builder {
        public Factory(Context context) {
            super(context);
        }
    }

    protected Head head;
    /**
     * Cap read by Root.onMeasure through getMaxHeight; 0 means no cap, and a change takes effect
     * after update().
     */
    protected int maxHeight;

    Overlay overlay;
    /**
     * Down time of the last touch outside, so the head's tap of that same touch does not reopen.
     */
    long outsideTime = -1;

    /**
     * Last height reported, so the listener reports only changes.
     */
    private int visibleHeight;

    protected Popup(Context context) {
        super(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        getContainer().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getContainer() == null || !isShowing()) return;
                Rect frame = new Rect();
                getContainer().getWindowVisibleDisplayFrame(frame);
                // Comparing first ends the loop: requestLayout runs another layout pass, which
                // sees the same height and stops. Example: on a 1920 px screen, a keyboard leaving
                // 1100 px visible reports 1100 once.
                if (frame.height() > 0 && frame.height() != visibleHeight) {
                    visibleHeight = frame.height();
                    onScreenChanged(new Screen(visibleHeight));
                    getContainer().requestLayout();
                }
            }
        });
    }

    @Override
    public void show() {
        if (destroyed || isShowing()) return;
        // Each show starts from the full display height, so a later keyboard change is measured
        // against it.
        visibleHeight = Screen.getHeight(getContext());
        onScreenChanged(new Screen(visibleHeight));
        if (overlay != null) {
            overlay.show();
        }
        super.show();
        if (head != null) {
            head.anchor(true);
        }
    }

    @Override
    public boolean onHide() {
        boolean hidden = super.onHide();
        if (overlay != null) {
            overlay.hide();
        }
        if (head != null) {
            head.anchor(false);
        }
        return hidden;
    }

    /**
     * Measures and lays the window out again, within maxHeight.
     */
    public void update() {
        if (isShowing()) {
            getContainer().requestLayout();
            updateWindow();
        }
    }

    /**
     * Opens the popup if needed and makes it take keyboard input.
     */
    public void focus() {
        if (destroyed) return;
        show();
        // Clearing the flag lets the window take keys and the keyboard; the change stays in the
        // reused params for later shows.
        params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.softInputMode = getSoftInputMode() | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
        updateWindow();
        getContainer().requestFocus();
    }

    public boolean isOpen() {
        return isShowing();
    }

    @Override
    WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams layout = super.createLayoutParams();
        layout.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // With the head moved to y 0 while the popup is open, a 120 px head puts the popup's top
        // at 120, right below it.
        layout.y = head != null ? head.getSize() : 0;
        if (builder.closeOnBack) {
            // Back key events reach only focusable windows.
            layout.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        if (builder.dismissible) {
            // NOT_TOUCH_MODAL passes touches outside the popup to the windows behind, while
            // WATCH_OUTSIDE_TOUCH still sends the popup an ACTION_OUTSIDE event for them.
            layout.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        }
        if (builder.dimBehind) {
            layout.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            layout.dimAmount = .5f;
        }
        return layout;
    }

    @Override
    boolean onRootTouch(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE && builder.dismissible) {
            outsideTime = event.getDownTime();
            return onTouchOutside();
        }
        return false;
    }

    @Override
    boolean onRootKey(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && builder.closeOnBack) {
            // Down and repeat events are consumed; on up, onBackPressed decides, and false lets
            // the key reach the views.
            return event.getAction() != KeyEvent.ACTION_UP || onBackPressed();
        }
        return false;
    }

    @Override
    int getMaxHeight() {
        return maxHeight;
    }
}
