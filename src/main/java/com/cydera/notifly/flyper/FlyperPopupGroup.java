/*
 * A popup that pages through several notifications, with one Notifly per page in a Pager and an
 * Indicator showing the pages. onData adds a page for a new identifier or rebinds an existing one,
 * remembers the bundle's app and recolors the popup; any other Parcelable only triggers
 * refreshGroup. refreshGroup refreshes the indicator and pushes the summed unread count and the
 * app's coloring to a FlyperHeadGroup. Dismissing a page removes it and sends an EmptyParcelable
 * update through FlyperService, while dismissing the last page closes the group. FlyperHeadGroup
 * and FlyperTrash read the pages through getImages and getBundles.
 */
package com.cydera.notifly.flyper;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.view.WindowManager;

import com.cydera.flyper.Flyper;
import com.cydera.flyper.Popup;
import com.cydera.notifly.R;
import com.cydera.notifly.apps.AppRegistry.NotificationApp;
import com.cydera.notifly.model.EmptyParcelable;
import com.cydera.notifly.model.NotificationInfo;
import com.cydera.notifly.flyper.service.FlyperService;
import com.cydera.notifly.flyper.theme.ThemeConverter;
import com.cydera.notifly.view.Indicator;
import com.cydera.notifly.view.Notifly;
import com.cydera.notifly.view.Pager;
import com.cydera.ui.widget.Notice;
import com.cydera.ui.widget.UndoBar;

import java.util.ArrayList;
import java.util.List;

public class FlyperPopupGroup extends Popup {
    /**
     * Holds one Notifly page per notification identifier; null after onDestroy.
     */
    private Pager pager;
    private Indicator indicator;
    /**
     * App of the latest bundle that had one; refreshGroup uses it for the head's badge
     * and color.
     */
    private NotificationApp app;

    protected FlyperPopupGroup(final Context context) {
        super(context);
    }

    @Override
    public int getSoftInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setContentView(R.layout.flyper_popup_group);

        indicator = (Indicator) findViewById(R.id.indicator);
        pager = (Pager) findViewById(R.id.pager);
        // Any change in the pages calls update, and a touch outside the pages closes the popup.
        pager.setActionListener(new Pager.PageListener() {
            @Override
            public void onPagesChanged() {
                update();
            }

            @Override
            public void onOutsideTouch() {
                close();
            }
        });

        // Ties the indicator to the pager; refreshGroup later calls indicator.refresh to bring it
        // up to date.
        pager.bindIndicator(indicator);
    }

    @Override
    public boolean onBackPressed() {
        close();

        return true;
    }

    @Override
    public boolean onTouchOutside() {
        close();

        return true;
    }

    @Override
    public boolean onHide() {
        if (pager == null) {
            return super.onHide();
        } else {
            // Resets the reply on every page, not only the visible one.
            for (Notifly notifly : pager.getList()) {
                notifly.resetReply();
            }

            return super.onHide();
        }
    }

    @Override
    public void onData(Parcelable data) {
        if (!destroyed) {
            if (data instanceof NotificationInfo) {
                final NotificationInfo bundle = (NotificationInfo) data;

                // Bundles without an app are dropped entirely: no page, no recoloring.
                if (bundle.getApp() != null) {
                    // The app is stored before the page is added, so the refreshGroup call below
                    // already uses this bundle's app.
                    app = bundle.getApp();

                    // Pages are keyed by the bundle's identifier, so a repeated identifier rebinds
                    // its page in place instead of adding a duplicate.
                    if (! pager.hasPage(bundle.getIdentifier())) {
                        pager.addPage(bundle.getIdentifier(), new Notifly(getThemedContext()).setListener(new Notifly.NotiflyListener() {
                            @Override
                            public void onBind(Notifly notifly) {
                                update();
                            }

                            @Override
                            public void onReply(Notifly notifly) {
                                // Looks up the page's index in the pager's list and moves there,
                                // so the reply happens on that page before the popup takes focus.
                                pager.setCurrentItem(pager.getList().indexOf(notifly), isOpen());
                                focus();
                            }

                            @Override
                            public void onUpdate(Notifly notifly) {
                                refreshGroup();
                            }

                            @Override
                            public void onBlock(Notifly notifly) {
                                // Without a conversation name nothing is blocked and the page
                                // stays.
                                if (notifly.getBundle() != null && notifly.getBundle().getNotification() != null && notifly.getBundle().getNotification().getConversation() != null) {
                                    notifly.getBundle().getApp().getBehavior().getSettings(getContext()).block(notifly.getBundle().getNotification().getConversation());
                                    // The "$" in the status text becomes the conversation name,
                                    // and the undo action unblocks that same conversation.
                                    UndoBar.show(getContext(), getContext().getString(R.string.status_blocked).replace("$", notifly.getBundle().getNotification().getConversation()),
                                            getContext().getString(R.string.action_undo), getColoring().background, getContainer(), new UndoBar.Action() {
                                                public UndoBar.Action setNotification(NotificationInfo notification) {
                                                    // The setter lets the anonymous action hold the
                                                    // notification; onAction clears it, so undo works
                                                    // once.
                                                    this.notification = notification;

                                                    return this;
                                                }

                                                private NotificationInfo notification;

                                                @Override
                                                public void onAction(Context context) {
                                                    if (notification != null) {
                                                        notification.getApp().getBehavior().getSettings(context).unblock(notification.getConversation());
                                                    }

                                                    notification = null;
                                                }
                                            }.setNotification(notifly.getBundle().getNotification()));
                                    // A block goes through onDismiss rather than closing directly,
                                    // so only this page goes while other pages remain.
                                    onDismiss(notifly);
                                }
                            }

                            @Override
                            public void onReplyFailed(Notifly notifly) {
                                Notice.show(getContext(), R.string.status_error, getContainer());
                            }

                            @Override
                            public void onDismiss(Notifly notifly) {
                                // Drop only this page while others remain, otherwise close the whole group
                                if (! pager.isEmpty() && ! (pager.getCount() == 1)) {
                                    // For example, with three pages this one is removed and two
                                    // remain; with one page, or none, the else branch closes the
                                    // group.
                                    pager.removePage(notifly.getBundle().getNotification().getIdentifier());
                                    // An EmptyParcelable update is sent for this popup's key after
                                    // the removal.
                                    FlyperService.update(getContext(), FlyperService.class, getKey(), new EmptyParcelable());
                                } else {
                                    FlyperService.close(getContext(), FlyperService.class, getKey(), true);
                                }
                            }
                        }).bind(bundle));

                        // A new page changes the unread total and the indicator, so the group is
                        // refreshed at once.
                        refreshGroup();
                    } else {
                        pager.getPage(bundle.getIdentifier()).bind(bundle);
                    }

                    // The popup's colors follow the app of the most recent bundle.
                    setColoring(ThemeConverter.convert(bundle.getApp().getBehavior().buildAvatar(getContext())));
                } else {
                    return;
                }
            } else {
                // Non-notification data, such as the EmptyParcelable sent after a page removal,
                // only refreshes the indicator and the head.
                refreshGroup();
            }
        }
    }

    @Override
    public void onScreenChanged(Flyper.Screen screen) {
        if (!destroyed && head != null && ! head.isDestroyed()) {
            // Same height rule as the single popup: portrait uses the full size, landscape 64%,
            // and then the head's size is replaced by its scaled size.
            maxHeight = (int) ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? screen.size : (int) (screen.size * 0.64f)) - head.getSize() + head.getSize() * head.getScale());
        }
    }

    @Override
    public boolean onDestroy() {
        // Releases the pager before the references are dropped.
        pager.release();
        pager = null;
        indicator = null;
        app = null;

        return super.onDestroy();
    }

    /**
     * Null when the pager is gone or has no pages. Otherwise it lists the notifications of pages
     * that have a bundle, so pages without one make the list shorter.
     */
    public List<NotificationInfo> getBundles() {
        if (pager != null) {
            List<Notifly> list = pager.getList();

            if (list != null && !list.isEmpty()) {
                List<NotificationInfo> bundles = new ArrayList<>();

                for (Notifly notifly : list) {
                    if (notifly != null && notifly.getBundle() != null) {
                        bundles.add(notifly.getBundle().getNotification());
                    }
                }

                return bundles;
            }

            return null;
        }

        return null;
    }

    /**
     * Uses the same null rules. Pages without an image are skipped, so 3 pages with 2 images give
     * 2 bitmaps, and FlyperHeadGroup then falls back to the app icon.
     */
    public List<Bitmap> getImages() {
        if (pager != null) {
            List<Notifly> list = pager.getList();

            if (list != null && !list.isEmpty()) {
                List<Bitmap> bitmaps = new ArrayList<>();

                for (Notifly notifly : list) {
                    if (notifly != null) {
                        Bitmap image = notifly.getImage();

                        if (image != null) {
                            bitmaps.add(image);
                        }
                    }
                }

                return bitmaps;
            }

            return null;
        }

        return null;
    }

    public void refreshGroup() {
        // Runs only while the popup is live and the head, pager and indicator are all present.
        if (! destroyed && head != null && pager != null && indicator != null) {
            indicator.refresh();

            if (head instanceof FlyperHeadGroup) {
                int badge = 0;

                // The badge sums every page's unread count: pages with 2, 0 and 5 give 7, and
                // pages without a handler add nothing.
                for (Notifly notifly : pager.getList()) {
                    if (notifly.getBundle() != null && notifly.getBundle().getHandler() != null) {
                        badge += notifly.getBundle().getHandler().getUnreadCount();
                    }
                }

                ((FlyperHeadGroup) head).updateBadge(app.getBehavior(), badge);
                ((FlyperHeadGroup) head).updateColoring(app.getBehavior());
            }
        }
    }

    public static class PopupGroupFactory extends Popup.Factory {
        public PopupGroupFactory(final Context context) {
            super(context);
        }

        @Override
        public Flyper create(final Context context) {
            // The created popup is stored in the factory's flyper field and returned.
            return flyper = new FlyperPopupGroup(context);
        }
    }
}
