/*
 * A popup that shows one notification in a Notifly view and reports its changes back to the head.
 * onCreate wires the view's listener: binding calls update, a reply requests focus, an update
 * refreshes the head's badge and color, and a block records the conversation block with an undo
 * bar before closing. A dismiss closes the popup through FlyperService. onData binds each incoming
 * NotificationInfo and recolors the popup from the app's avatar. FlyperHead reads getImage and
 * getBundle from here, and onScreenChanged limits the popup height against the head's size.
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
import com.cydera.notifly.model.NotificationInfo;
import com.cydera.notifly.flyper.service.FlyperService;
import com.cydera.notifly.flyper.theme.ThemeConverter;
import com.cydera.notifly.view.Notifly;
import com.cydera.ui.widget.Notice;
import com.cydera.ui.widget.UndoBar;

public class FlyperPopup extends Popup {
    /**
     * Set in onCreate and nulled in onDestroy, so the accessors and refreshHead check it first.
     */
    private Notifly view;

    protected FlyperPopup(final Context context) {
        super(context);
    }

    @Override
    public int getSoftInputMode() {
        // The window is resized for the soft keyboard rather than panned.
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setContentView(R.layout.flyper_popup);

        view = (Notifly) findViewById(R.id.notifly);
        view.setListener(new Notifly.NotiflyListener() {
            @Override
            public void onBind(final Notifly notifly) {
                update();
            }

            @Override
            public void onReply(final Notifly notifly) {
                focus();
            }

            @Override
            public void onUpdate(final Notifly notifly) {
                refreshHead();
            }

            @Override
            public void onBlock(final Notifly notifly) {
                // Blocking needs a conversation name; a notification without one is neither
                // blocked nor closed.
                if (notifly.getBundle() != null && notifly.getBundle().getNotification() != null && notifly.getBundle().getNotification().getConversation() != null) {
                    notifly.getBundle().getApp().getBehavior().getSettings(getContext()).block(notifly.getBundle().getNotification().getConversation());
                    // The "$" in the blocked status text is replaced by the conversation name, and
                    // the bar uses the popup's background color.
                    UndoBar.show(getContext(), getContext().getString(R.string.status_blocked).replace("$", notifly.getBundle().getNotification().getConversation()),
                            getContext().getString(R.string.action_undo), getColoring().background, getContainer(), new UndoBar.Action() {
                                public UndoBar.Action setNotification(NotificationInfo notification) {
                                    // The setter lets the anonymous action keep the notification;
                                    // onAction clears it afterwards, so a second undo does
                                    // nothing.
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
                    // After a block the popup asks the service to close it by its own key.
                    FlyperService.close(getContext(), FlyperService.class, getKey(), true);
                }
            }

            @Override
            public void onReplyFailed(final Notifly notifly) {
                Notice.show(getContext(), R.string.status_error, getContainer());
            }

            @Override
            public void onDismiss(final Notifly notifly) {
                FlyperService.close(getContext(), FlyperService.class, getKey(), true);
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // Back closes the popup and returns true to mark the event handled; touches outside do the
        // same.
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
        if (view != null) {
            // Hiding throws away any reply in progress.
            view.resetReply();
        }

        return super.onHide();
    }

    @Override
    public void onData(final Parcelable data) {
        // Data that is not a NotificationInfo is ignored, and so is any data after destruction.
        if (!destroyed) {
            if (data instanceof NotificationInfo) {
                final NotificationInfo bundle = (NotificationInfo) data;

                if (view != null && bundle != null) {
                    view.bind(bundle);
                    // The popup's colors follow the avatar built for the notification's app.
                    setColoring(ThemeConverter.convert(bundle.getApp().getBehavior().buildAvatar(getContext())));
                }
            }
        }
    }

    @Override
    public void onScreenChanged(final Flyper.Screen screen) {
        if (!destroyed && head != null && ! head.isDestroyed()) {
            // Portrait uses the full screen size and landscape uses 64% of it, and then the head's
            // full size is swapped for its scaled size. For example, landscape size 1000 gives
            // 640, and a head of 100 at scale 0.5 gives 640 - 100 + 50 = 590.
            maxHeight = (int) ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? screen.size : (int) (screen.size * 0.64f)) - head.getSize() + head.getSize() * head.getScale());
        }
    }

    @Override
    public boolean onDestroy() {
        // Releases the view before dropping the reference.
        view.release();
        view = null;

        return super.onDestroy();
    }

    public NotificationInfo getBundle() {
        // Gives the NotificationInfo held by the view's bundle, or null when there is no view or
        // nothing is bound.
        return view == null || view.getBundle() == null ? null : view.getBundle().getNotification();
    }

    public Bitmap getImage() {
        return view != null ? view.getImage() : null;
    }

    public void refreshHead() {
        // The unread count needs the handler and the notification, and only a FlyperHead takes the
        // update.
        if (head != null && view != null && view.getBundle() != null && view.getBundle().getHandler() != null && view.getBundle().getNotification() != null) {
            if (head instanceof FlyperHead) {
                ((FlyperHead) head).updateBadge(view.getBundle().getApp().getBehavior(), view.getBundle().getHandler().getUnreadCount());
                ((FlyperHead) head).updateColoring(view.getBundle().getApp().getBehavior());
            }
        }
    }

    public static class PopupFactory extends Popup.Factory {
        public PopupFactory(final Context context) {
            super(context);
        }

        @Override
        public Flyper create(final Context context) {
            // The created popup is stored in the factory's flyper field and returned.
            return flyper = new FlyperPopup(context);
        }
    }
}
