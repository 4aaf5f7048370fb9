package com.cydera.flyper;

import android.content.Context;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import java.util.List;

/**
 * The floating head: a square window at the screen edge that can be dragged, dropped on the trash
 * and tapped to open its popup.
 */
public abstract class Head extends Flyper {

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

    protected Popup popup;

    private Overlay overlay;
    private List<Trash> trashes;
    private boolean removing;
    private boolean moving;
    private boolean openAtDown;
    private float downX;
    private float downY;
    private int startX;
    private int startY;
    private int restoreY;

    protected Head(Context context) {
        super(context);
    }

    /**
     * Pairs this head with its popup, its optional overlay and the trashes shared by all heads.
     */
    public void attach(Popup popup, Overlay overlay, List<Trash> trashes) {
        this.popup = popup;
        this.overlay = overlay;
        this.trashes = trashes;
        popup.head = this;
        popup.overlay = overlay;
    }

    public Popup getPopup() {
        return popup;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        getContainer().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle(null);
            }
        });
    }

    /**
     * The head hands the data on to its popup first.
     */
    @Override
    public void onData(Parcelable data) {
        if (popup != null) {
            popup.setData(data);
        }
    }

    @Override
    public void show() {
        boolean shown = isShowing();
        super.show();
        if (!shown && isShowing()) {
            snap();
        }
    }

    @Override
    public void close() {
        setRemoving(true);
        setDestroyOnHide(true);
        hide();
    }

    @Override
    public boolean onHide() {
        if (popup != null && popup.isShowing()) {
            popup.hide();
        }
        return super.onHide();
    }

    @Override
    public void destroy() {
        if (destroyed) return;
        // The head window goes first, then the popup that owns the shared bitmaps
        super.destroy();
        if (popup != null) {
            popup.destroy();
        }
        if (overlay != null) {
            overlay.destroy();
        }
        if (service != null) {
            service.onFlyperDestroyed(this);
        }
    }

    public int getSize() {
        return builder.width;
    }

    public float getScale() {
        return builder.scale;
    }

    public int getPositionY() {
        return params != null ? params.y : builder.y;
    }

    public boolean isOnLeft() {
        int x = params != null ? params.x : builder.x;
        return x + getSize() / 2 < Screen.getWidth(getContext()) / 2;
    }

    public void setRemoving(boolean removing) {
        this.removing = removing;
    }

    /**
     * Called once the head has settled on a side.
     */
    public boolean onAlign() {
        return true;
    }

    /**
     * Called when a drag ends away from the trash; snaps the head to the nearer side.
     *
     * @param bundle true when the head was moved along with others, not by the user.
     */
    public boolean onMoveEnd(boolean bundle) {
        if (!destroyed && !removing) {
            snap();
        }
        return true;
    }

    @Override
    WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams layout = super.createLayoutParams();
        layout.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        layout.x = builder.x;
        layout.y = builder.y;
        layout.alpha = builder.alpha;
        return layout;
    }

    @Override
    boolean onRootTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                startX = params.x;
                startY = params.y;
                moving = false;
                openAtDown = popup != null && popup.isShowing();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!moving && !openAtDown && Math.hypot(event.getRawX() - downX, event.getRawY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    moving = true;
                    for (Trash trash : trashes) {
                        if (trash.builder.enabled) trash.show();
                    }
                }
                if (moving) {
                    params.x = startX + (int) (event.getRawX() - downX);
                    params.y = startY + (int) (event.getRawY() - downY);
                    updateWindow();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (moving) {
                    release();
                } else if (Math.hypot(event.getRawX() - downX, event.getRawY() - downY) <= ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    toggle(event);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (moving) {
                    for (Trash trash : trashes) trash.hide();
                    moving = false;
                    onMoveEnd(false);
                }
                break;
        }
        return true;
    }

    private void release() {
        moving = false;
        Trash target = null;
        for (Trash trash : trashes) {
            if (target == null && trash.builder.enabled && trash.isCaptured(this)) target = trash;
            trash.hide();
        }
        if (target != null) {
            target.target = this;
            target.onTrash(true);
        } else {
            onMoveEnd(false);
        }
    }

    /**
     * A tap opens the popup, or closes it when open. A tap whose touch already closed the popup
     * from outside does not open it again.
     */
    void toggle(MotionEvent event) {
        if (popup == null || destroyed) return;
        if (popup.isShowing()) {
            popup.close();
        } else if (event == null || popup.outsideTime != event.getDownTime()) {
            popup.show();
        }
    }

    /**
     * Moves the head to the top of its side while the popup is open, and back when it closes.
     */
    void anchor(boolean open) {
        if (!isShowing()) return;
        if (open) {
            restoreY = params.y;
            params.y = 0;
        } else {
            params.y = restoreY;
        }
        updateWindow();
    }

    private void snap() {
        params.x = isOnLeft() ? 0 : Screen.getWidth(getContext()) - getSize();
        params.y = Math.max(0, Math.min(params.y, Screen.getHeight(getContext()) - getSize()));
        updateWindow();
        onAlign();
    }
}
