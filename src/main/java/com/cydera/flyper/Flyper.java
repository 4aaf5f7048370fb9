/*
 * Base for windows added straight to the system WindowManager on top of other apps. A subclass
 * Builder's build makes the flyper, then sets its builder, service and key. onCreate makes the
 * Root container and setContentView fills it. show adds the container with layout params built
 * once from the builder and then reused. The attached flag keeps add, update and remove in step
 * with the window's real state. destroy also empties and drops the container, which blocks any
 * later show, and subclasses steer the window through createLayoutParams and the Root hooks for
 * touches, keys and height.
 */
package com.cydera.flyper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Parcelable;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.cydera.flyper.service.BaseFlyperService;

/**
 * A floating window drawn over other apps: a root container in its own WindowManager window,
 * built by a {@link Builder} and driven by a {@link BaseFlyperService}.
 */
public abstract class Flyper {

    /**
     * Colours a flyper is tinted with.
     */
    public static class Theme {
        public int primaryColor;
        public int primaryDarkColor;
        public int accentColor;
        public int toolbarTextColor;
        public int background;
    }

    /**
     * The visible part of the screen; size is its height in px.
     */
    public static class Screen {
        public int size;

        public Screen(int size) {
            this.size = size;
        }

        /**
         * Full display size in px from the context's display metrics, not the visible frame that
         * Popup tracks while a keyboard is open.
         */
        public static int getWidth(Context context) {
            return context.getResources().getDisplayMetrics().widthPixels;
        }

        public static int getHeight(Context context) {
            return context.getResources().getDisplayMetrics().heightPixels;
        }
    }

    /**
     * Parameters of one flyper. Factories override {@link #create(Context)} and keep the new
     * flyper in {@link #flyper}.
     */
    public abstract static class Builder {
        protected Context context;
        protected Flyper flyper;

        int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        int x;
        int y;
        int appearance;
        int positionX;
        int positionY;
        float scale = 1f;
        float alpha = 1f;
        float marginX;
        float marginY;
        /**
         * Zero by default, so a trash built without it catches a head only when the head's centre
         * lies exactly on the trash's centre.
         */
        float activeArea;
        boolean dismissible;
        boolean dimBehind;
        boolean closeOnBack;
        /**
         * Heads skip a disabled trash both when showing the trashes at drag start and when testing
         * where a head was dropped.
         */
        boolean enabled = true;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Called once per build with the builder's context. The builder, service and key are set
         * only after it returns, so a flyper's constructor cannot use them.
         */
        public abstract Flyper create(Context context);

        /**
         * Creates the flyper and hands it these parameters, its service and its key.
         */
        public Flyper build(BaseFlyperService service, long key) {
            Flyper created = create(context);
            // These package fields are filled after construction, so createLayoutParams and the
            // Head getters that read builder work only on a flyper made by build.
            created.builder = this;
            created.service = service;
            created.key = key;
            return created;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder x(int x) {
            this.x = x;
            return this;
        }

        public Builder y(int y) {
            this.y = y;
            return this;
        }

        /**
         * Anything but 0 shows the window over the lock screen.
         */
        public Builder appearance(int appearance) {
            this.appearance = appearance;
            return this;
        }

        public Builder scale(float scale) {
            this.scale = scale;
            return this;
        }

        public Builder alpha(float alpha) {
            this.alpha = alpha;
            return this;
        }

        public Builder dismissible(boolean dismissible) {
            this.dismissible = dismissible;
            return this;
        }

        public Builder dimBehind(boolean dimBehind) {
            this.dimBehind = dimBehind;
            return this;
        }

        public Builder closeOnBack(boolean closeOnBack) {
            this.closeOnBack = closeOnBack;
            return this;
        }

        /**
         * px, or -1 start, -2 end, -3 centre.
         */
        public Builder positionX(int positionX) {
            this.positionX = positionX;
            return this;
        }

        /**
         * px, or -1 top, -2 bottom, -3 centre.
         */
        public Builder positionY(int positionY) {
            this.positionY = positionY;
            return this;
        }

        public Builder marginX(float marginX) {
            this.marginX = marginX;
            return this;
        }

        public Builder marginY(float marginY) {
            this.marginY = marginY;
            return this;
        }

        /**
         * Fraction of the screen width around the trash that catches a dragged head.
         */
        public Builder activeArea(float activeArea) {
            this.activeArea = activeArea;
            return this;
        }

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }
    }

    /**
     * Set once by destroy and never cleared; setData, show and the subclass actions check it so a
     * destroyed flyper stays inert.
     */
    protected boolean destroyed;
    protected Theme coloring;

    Builder builder;
    BaseFlyperService service;
    long key;
    /**
     * Built on the first show, or by Trash.isCaptured, and then reused, so positions written into
     * it by drags and anchoring survive a hide and the next show.
     */
    WindowManager.LayoutParams params;

    private final Context context;
    private Context themedContext;
    private Root container;
    /**
     * True only between a successful addView and removeWindow, which keeps the window from being
     * added twice or removed when absent.
     */
    private boolean attached;
    private boolean destroyOnHide;

    protected Flyper(Context context) {
        this.context = context;
    }

    public void onCreate() {
        // Must run before setContentView, which uses the container without a null check, and
        // before show, which does nothing while it is null.
        container = new Root(getThemedContext(), this);
    }

    public void setContentView(int layout) {
        // Clearing first makes a second call replace the content instead of stacking layouts in
        // the FrameLayout.
        container.removeAllViews();
        LayoutInflater.from(getThemedContext()).inflate(layout, container, true);
    }

    public View findViewById(int id) {
        return container == null ? null : container.findViewById(id);
    }

    public Context getContext() {
        return context;
    }

    public Context getThemedContext() {
        if (themedContext == null) {
            themedContext = new ContextThemeWrapper(context, context.getApplicationInfo().theme);
        }
        return themedContext;
    }

    public Resources getResources() {
        return context.getResources();
    }

    public ViewGroup getContainer() {
        return container;
    }

    public long getKey() {
        return key;
    }

    public Theme getColoring() {
        return coloring;
    }

    public void setColoring(Theme coloring) {
        this.coloring = coloring;
        // Runs the hook at once; the service sets colours after onCreate, so overrides can reach
        // the inflated views.
        applyColoring();
    }

    public boolean applyColoring() {
        // The base result only tells whether a theme is present; overrides apply it and return
        // their own result.
        return coloring != null;
    }

    public void setData(Parcelable data) {
        if (!destroyed) {
            onData(data);
        }
    }

    public void onData(Parcelable data) {
    }

    public void show() {
        // A no-op when destroyed, before onCreate, after onDestroy has cleared the container, or
        // when already attached.
        if (destroyed || container == null || attached) return;
        if (params == null) {
            params = createLayoutParams();
        }
        // If addView throws, for instance without overlay permission, attached stays false and the
        // exception reaches the caller.
        getWindowManager().addView(container, params);
        attached = true;
    }

    public void hide() {
        if (attached) {
            onHide();
        }
        // Checked even when nothing was attached, so hide destroys a flyper marked for destruction
        // whether or not it was showing.
        if (destroyOnHide) {
            destroy();
        }
    }

    public void close() {
        hide();
    }

    public void destroy() {
        // Set first so a second destroy call returns at once. The window must be removed before
        // onDestroy drops the container that removeView needs.
        if (destroyed) return;
        destroyed = true;
        removeWindow();
        onDestroy();
    }

    public boolean onHide() {
        removeWindow();
        return true;
    }

    public boolean onDestroy() {
        if (container != null) {
            container.removeAllViews();
        }
        container = null;
        return true;
    }

    /**
     * False means not handled; on the back key's up event Popup then lets the key go on to the
     * views.
     */
    public boolean onBackPressed() {
        return false;
    }

    public boolean onTouchOutside() {
        return false;
    }

    public int getSoftInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED;
    }

    public void onScreenChanged(Screen screen) {
    }

    public boolean isShowing() {
        return attached;
    }

    /**
     * Flypers move at once, without animation.
     */
    public boolean isAnimating() {
        return false;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void setDestroyOnHide(boolean destroyOnHide) {
        this.destroyOnHide = destroyOnHide;
    }

    WindowManager getWindowManager() {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    WindowManager.LayoutParams createLayoutParams() {
        // Overlay type from API 26 on and TYPE_PHONE before; both need the draw-over-other-apps
        // permission. The window is not focusable by default, so keys and the keyboard stay with
        // the app below. A nonzero appearance adds FLAG_SHOW_WHEN_LOCKED.
        WindowManager.LayoutParams layout = new WindowManager.LayoutParams(builder.width, builder.height,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | (builder.appearance != 0 ? WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED : 0),
                PixelFormat.TRANSLUCENT);
        // With top-left gravity, x and y are px offsets from the screen's top-left corner, which
        // Head.snap and Trash placement rely on.
        layout.gravity = Gravity.TOP | Gravity.LEFT;
        layout.softInputMode = getSoftInputMode();
        return layout;
    }

    void updateWindow() {
        // Changes made while hidden are not pushed; they still apply on the next show because the
        // same params object is reused.
        if (attached) {
            getWindowManager().updateViewLayout(container, params);
        }
    }

    void removeWindow() {
        if (attached) {
            attached = false;
            getWindowManager().removeView(container);
        }
    }

    /**
     * Base hooks return false, so Root hands the event to the normal view dispatch.
     */
    boolean onRootTouch(MotionEvent event) {
        return false;
    }

    boolean onRootKey(KeyEvent event) {
        return false;
    }

    /**
     * Height cap of the root in px; 0 is none.
     */
    int getMaxHeight() {
        return 0;
    }

    /**
     * The root of every flyper window: passes touches and keys to the flyper first and caps its
     * height.
     */
    static class Root extends FrameLayout {
        private final Flyper flyper;

        Root(Context context, Flyper flyper) {
            super(context);
            this.flyper = flyper;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // When the hook returns true the event is consumed there and the child views never see
            // it.
            return flyper.onRootTouch(event) || super.dispatchTouchEvent(event);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            return flyper.onRootKey(event) || super.dispatchKeyEvent(event);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int max = flyper.getMaxHeight();
            if (max > 0) {
                // Example: a cap of 600 and an exact parent height of 1920 give min(600, 1920) =
                // 600; an UNSPECIFIED parent also gives 600. The AT_MOST mode lets shorter content
                // shrink below the cap rather than being forced to it.
                int size = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? max : Math.min(max, MeasureSpec.getSize(heightMeasureSpec));
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
