/*
 * Supports one app through ChompSmsApp, which hands out a fresh notifier, handler, keys, behaviour
 * and info object on each call, all fixed to the same package name. The handler rebuilds its whole
 * message list on every update, one message per text line or one for the single text, so it keeps
 * no history between notifications and read flags reset. Notifications are keyed by title, ignored
 * unless they carry a wear reply or when their conversation is blocked, and posted through
 * FlyperService under an id that depends on the global grouping setting.
 */
package com.cydera.notifly.apps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.cydera.notifly.R;
import com.cydera.notifly.apps.AppRegistry.AppBehavior;
import com.cydera.notifly.apps.AppRegistry.AppInfo;
import com.cydera.notifly.apps.AppRegistry.Message;
import com.cydera.notifly.apps.AppRegistry.MessageHandler;
import com.cydera.notifly.apps.AppRegistry.MessageNotifier;
import com.cydera.notifly.apps.AppRegistry.NotificationApp;
import com.cydera.notifly.apps.AppRegistry.NotificationKeys;
import com.cydera.notifly.flyper.service.FlyperService;
import com.cydera.notifly.model.NotificationInfo;
import com.cydera.notifly.service.NotificationService;
import com.cydera.notifly.settings.BasePreferences.AppSettings;
import com.cydera.notifly.settings.BasePreferences.GlobalSettings;
import com.cydera.notifly.util.AppResources;
import com.cydera.notifly.util.BitmapUtils;
import com.cydera.ui.icon.AppIcon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChompSmsApp implements NotificationApp {

    @Override
    public String getPackageName() {
        return "com.p1.chompsms";
    }

    @Override
    public AppInfo getInfo() {
        return new ChompSmsInfo();
    }

    @Override
    public AppBehavior getBehavior() {
        return new ChompSmsBehavior();
    }

    @Override
    public MessageHandler getHandler() {
        return new ChompSmsHandler();
    }

    @Override
    public MessageNotifier getNotifier() {
        return new ChompSmsNotifier();
    }

    @Override
    public NotificationKeys getKeys() {
        return new ChompSmsKeys();
    }

    public static class ChompSmsNotifier implements MessageNotifier {

        @Override
        public void post(Context context, NotificationInfo notification) {
            // With grouping on, every notification from this app shares one id, the package name's
            // hash widened to long, so all posts use the same id. With grouping off, each
            // identifier hashes to its own id.
            long id = new GlobalSettings(context).isGrouping() ?
                    "com.p1.chompsms".hashCode() :
                    notification.getIdentifier().hashCode();

            FlyperService.requestPost(context, FlyperService.class, id, notification);
        }

        @Override
        public void cancel(Context context, NotificationInfo notification) {
            // Computed exactly as in post so the remove targets the id that was posted. If the
            // grouping setting changes between the two calls, the ids differ.
            long id = new GlobalSettings(context).isGrouping() ?
                    "com.p1.chompsms".hashCode() :
                    notification.getIdentifier().hashCode();

            FlyperService.requestRemove(context, FlyperService.class, id);
        }

        @Override
        public void deliver(Context context, NotificationInfo notification) {
            // Cancels by package name alone, whereas FacebookApp's notifier passes the whole
            // notification to cancelNotifly.
            NotificationService.cancelPackage(context, notification.getPackageName());
        }
    }

    public static class ChompSmsHandler implements MessageHandler {

        private Bitmap icon;
        private CharSequence title;
        private ArrayList<Message> messages = new ArrayList<>();

        @Override
        public void update(Context context, NotificationInfo notification) {
            // Keeps the last decoded icon when a later notification has no icon or an empty one.
            icon = notification.getNotificationIcon() != null &&
                    notification.getNotificationIcon().length() != 0 ?
                    BitmapUtils.decode(notification.getNotificationIcon()) : icon;

            title = notification.getTitle();
            // The list is rebuilt from scratch on each update, so messages marked read earlier
            // come back unread.
            messages.clear();
            // Text lines take priority over the plain text: when getTextLines is non-null the
            // single text is not used, even if no line survives.
            if (notification.getTextLines() != null) {
                for (CharSequence textLine : notification.getTextLines()) {
                    // A null line is skipped: for lines "a", null, "b", "a" and "b" are kept.
                    if (textLine == null)
                        continue;

                    // Every message gets the notification's post time, so all lines of one update
                    // share one timestamp.
                    messages.add(new Message()
                            .setTimestamp(notification.getPostTime())
                            .setText(textLine));
                }
            } else {
                if (notification.getText() != null) {
                    messages.add(new Message()
                            .setTimestamp(notification.getPostTime())
                            .setText(notification.getText()));
                }
            }
        }

        @Override
        public void reply(Context context, CharSequence message) {
        }

        @Override
        public boolean canReply() {
            return true;
        }

        @Override
        public boolean isChanged() {
            // Always true, since update replaces the list every time.
            return true;
        }

        @Override
        public int getUnreadCount() {
            int unread = 0;
            // Counts messages whose read flag is false; right after update, that is every message
            // added.
            for (Message message : messages)
                unread = !message.isRead() ? unread + 1 : unread;

            return unread;
        }

        @Override
        public Bitmap getIcon() {
            return icon;
        }

        @Override
        public CharSequence getTitle() {
            return title;
        }

        @Override
        public List<Message> getMessages() {
            // Returns a reversed copy, so lines [a, b, c] come back as [c, b, a], and reordering
            // the result leaves the stored list alone.
            ArrayList<Message> orderedMessages = new ArrayList<>(messages);
            Collections.reverse(orderedMessages);

            return orderedMessages;
        }

        @Override
        public void markAllRead() {
            for (Message message : messages)
                message.setRead(true);
        }
    }

    public static class ChompSmsKeys implements NotificationKeys {

        @Override
        public String getKey(NotificationInfo notification) {
            // With title Ann and package p the key is p.Ann. With no title, all of the package's
            // notifications share the key p.
            return notification.getTitle() != null ?
                    notification.getPackageName() + "." + notification.getTitle().toString() :
                    notification.getPackageName();
        }

        @Override
        public String getSubKey(NotificationInfo notification) {
            return notification.getTitle() != null ? notification.getTitle().toString() : null;
        }
    }

    public static class ChompSmsBehavior implements AppBehavior {

        @Override
        public boolean isCancel(Context context) {
            return getSettings(context).isCancel();
        }

        @Override
        public boolean shouldIgnore(Context context, NotificationInfo notification) {
            // A notification is ignored when it has no wear reply, in which case settings are not
            // read, or when the app's settings block its conversation. Settings are reached
            // through notification.getApp() rather than this object's getSettings.
            return !notification.hasWearReply() || notification.getApp()
                    .getBehavior().getSettings(context).isBlocked(notification.getConversation());
        }

        @Override
        public boolean isBinded(Context context) {
            return getSettings(context).isBinded();
        }

        @Override
        public boolean isDisabled(Context context) {
            return getSettings(context).isDisabled();
        }

        @Override
        public boolean isAutoClosable(Context context) {
            return true;
        }

        @Override
        public boolean isGroupable(Context context) {
            return false;
        }

        @Override
        public AppIcon buildAvatar(Context context) {
            return AppIcon.create(context, getSettings(context).getColoring(10));
        }

        @Override
        public AppSettings getSettings(Context context) {
            // A new AppSettings is made on every call, and the settings-based behaviour methods
            // each go through here.
            return new AppSettings(context, "com.p1.chompsms");
        }
    }

    public static class ChompSmsInfo implements AppInfo {

        @Override
        public String getLabel(Context context) {
            // Label and icon are read from the installed app's info for this package.
            return AppResources.getLabel(context, AppResources.getAppInfo(context, "com.p1.chompsms"));
        }

        @Override
        public boolean isDefault() {
            return false;
        }

        @Override
        public String getSummary(Context context) {
            return context.getString(R.string.notiflys_chomp);
        }

        @Override
        public boolean isHidden() {
            return false;
        }

        @Override
        public Drawable getIcon(Context context) {
            return AppResources.getIcon(context, AppResources.getAppInfo(context, "com.p1.chompsms"));
        }
    }
}
