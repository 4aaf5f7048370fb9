/*
 * A floating head for a single notification that shows the image from its paired FlyperPopup and a
 * badge with that notification's unread count. onCreate inflates the layout, sets the icon border
 * from global settings and finds the icon and badge. onData then records the notification's
 * package name and copies the popup's image into the icon. FlyperPopup.refreshHead calls
 * updateBadge and updateColoring as the notification changes, and onMoveEnd stores where the head
 * was dropped. onDestroy drops the view references, after which the badge methods do nothing
 * because they check for null.
 */
package com.cydera.notifly.flyper;

import android.content.Context;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.cydera.flyper.Flyper;
import com.cydera.flyper.Head;
import com.cydera.notifly.R;
import com.cydera.notifly.apps.AppRegistry.AppBehavior;
import com.cydera.notifly.model.NotificationInfo;
import com.cydera.notifly.settings.BasePreferences;
import com.cydera.ui.Badge;
import com.cydera.ui.Image;
import com.cydera.ui.icon.AppIcon;

public class FlyperHead extends Head {
    private Image icon;
    private Badge badge;
    private BasePreferences.GlobalSettings settings;
    /**
     * Package name of the last NotificationInfo passed to onData; it stays null until one arrives.
     */
    private String iconKey;

    protected FlyperHead(final Context context) {
        super(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setContentView(R.layout.flyper_head);

        settings = new BasePreferences.GlobalSettings(getContext());

        icon = (Image) findViewById(R.id.icon);
        // The border setting is in dp, and applyDimension turns it into pixels for this display: 2
        // dp at density 3.0 gives 6.0, and the cast truncates any fraction.
        icon.setBorder((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, settings.getBorder(), getResources().getDisplayMetrics()));

        badge = (Badge) findViewById(R.id.badge);
    }

    /**
     * behavior must not be null; the badge takes the primary color of the app's badge color
     * setting, palette index 1 by default.
     */
    public void updateColoring(final AppBehavior behavior) {
        if (badge != null) {
            badge.setColoringPrimary(AppIcon.create(getContext(), behavior.getSettings(getContext()).getBadgeColor(1)).primary);
        }
    }

    public void updateBadge(final AppBehavior behavior, final int count) {
        if (badge != null) {
            badge.setText(String.valueOf(count));
            // The text is always set, but the badge shows only when behavior is non-null, the
            // app's settings enable badges and count is positive, so a count of 0 hides it with
            // GONE.
            badge.setVisibility(behavior != null && behavior.getSettings(getContext()).isBadge() && count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    public String getIconKey() {
        return iconKey;
    }

    public NotificationInfo getBundle() {
        // Null when no popup is attached or the popup is another type, so callers such as
        // FlyperTrash check the result before use.
        return popup != null && popup instanceof FlyperPopup ? ((FlyperPopup) popup).getBundle() : null;
    }

    @Override
    public boolean applyColoring() {
        // The icon takes the head's current background color, and then the base class applies the
        // rest of the coloring.
        icon.setColoringBackground(coloring.background);

        return super.applyColoring();
    }

    @Override
    public boolean onAlign() {
        if (badge == null) {
            return super.onAlign();
        } else {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) badge.getLayoutParams();
            // Puts the badge in the top corner that faces away from the screen edge: a head on the
            // left gets END, a head on the right gets START.
            params.gravity = (isOnLeft() ? Gravity.END : Gravity.START) | Gravity.TOP;
            badge.setLayoutParams(params);
            return super.onAlign();
        }
    }

    @Override
    public void onData(final Parcelable data) {
        super.onData(data);

        // The base class handles the data first; this check then keeps onData from touching views
        // that onDestroy has already dropped.
        if (!destroyed) {
            if (data instanceof NotificationInfo) {
                iconKey = ((NotificationInfo) data).getPackageName();
            }

            if (popup != null && popup instanceof FlyperPopup) {
                // The image comes from the popup's view rather than from the data, so it shows
                // whatever the popup currently has bound.
                icon.setImageBitmap(((FlyperPopup) popup).getImage());
            }
        }
    }

    @Override
    public boolean onDestroy() {
        if (icon != null) {
            // Releases the icon's shader before the reference is dropped.
            icon.clearShader();
        }

        icon = null;
        badge = null;
        settings = null;

        return super.onDestroy();
    }

    @Override
    public boolean onMoveEnd(final boolean bundle) {
        // The position is saved only when a live head finishes an ordinary move; a destroyed head
        // or a true bundle flag stores nothing.
        if (destroyed || bundle) {
            return super.onMoveEnd(bundle);
        } else {
            // Remember the side and height the head was left at
            new BasePreferences.GlobalSettings(getContext())
                    .setAlignHorizontal((isOnLeft() ? 1 : 2))
                    .setAlignVertical(getPositionY());

            return super.onMoveEnd(bundle);
        }
    }
    
    public static class HeadFactory extends Head.Factory {
        public HeadFactory(final Context context) {
            super(context);
        }

        @Override
        public Flyper create(final Context context) {
            // The new head is kept in the factory's inherited flyper field as well as returned.
            return flyper = new FlyperHead(context);
        }
    }
}
