/*
 * Describes how this app's own notifications are handled, through one profile whose getters each
 * return a fresh instance of a nested part: app info, behavior, message state, notifier and keys.
 * MessageState keeps only the latest notification. Each update overwrites the icon, the title and
 * the single message, so it must run before getUnreadCount, getMessages or markAllRead read the
 * message. Dispatcher picks the head id from the global grouping setting.
 * NotiflySettings.shouldIgnore compares notification ids with the same fixed id that Dispatcher
 * uses when grouping is off.
 */
package com.cydera.notifly.apps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.cydera.notifly.apps.AppRegistry.Message;
import com.cydera.notifly.flyper.service.FlyperService;
import com.cydera.notifly.model.NotificationInfo;
import com.cydera.notifly.service.NotificationService;
import com.cydera.notifly.settings.BasePreferences;
import com.cydera.notifly.util.AppResources;
import com.cydera.notifly.util.BitmapUtils;
import com.cydera.ui.icon.AppIcon;

import java.util.ArrayList;
import java.util.List;

/**
 * Profile for this app's own notifications. It holds one message at a time, and its heads are
 * never bound to the notification, disabled, auto-closed or grouped.
 */
public class NotiflyProfile implements AppRegistry.NotificationApp {

    @Override
    public String getPackageName() {
        // This literal is repeated in AppInfo, Dispatcher and NotiflySettings, so a change here
        // must be made in all of them to keep lookups, ids and settings aligned.
        return "com.cydera.notifly";
    }

    @Override
    public AppRegistry.AppInfo getInfo() {
        return new AppInfo();
    }

    @Override
    public AppRegistry.AppBehavior getBehavior() {
        return new NotiflySettings();
    }

    @Override
    public AppRegistry.MessageHandler getHandler() {
        return new MessageState();
    }

    @Override
    public AppRegistry.MessageNotifier getNotifier() {
        return new Dispatcher();
    }

    @Override
    public AppRegistry.NotificationKeys getKeys() {
        return new TitleFormatter();
    }

    public static class AppInfo implements AppRegistry.AppInfo {

        @Override
        public String getLabel(Context context) {
            // Label and icon both come from the installed package info looked up by the same
            // package name.
            return AppResources.getLabel(context, AppResources.getAppInfo(context, "com.cydera.notifly"));
        }

        @Override
        public boolean isDefault() {
            return false;
        }

        @Override
        public String getSummary(Context context) {
            // There is no summary text for this profile, while the Skype and Slack profiles read
            // theirs from string resources.
            return null;
        }

        @Override
        public boolean isHidden() {
            return false;
        }

        @Override
        public Drawable getIcon(Context context) {
            return AppResources.getIcon(context, AppResources.getAppInfo(context, "com.cydera.notifly"));
        }

    }

    public static class MessageState implements AppRegistry.MessageHandler {

        /**
         * The three fields start unset and are replaced wholesale by update, so each read returns
         * values from the most recent notification only.
         */
        private Bitmap icon;
        private CharSequence title;
        private Message message;

        @Override
        public void update(Context context, NotificationInfo notification) {
            // There is no empty-icon check here, so every update replaces the icon with whatever
            // decode returns for the new notification.
            icon = BitmapUtils.decode(notification.getNotificationIcon());
            title = notification.getTitle();
            // The message is rebuilt on each update, so its read flag starts over and an earlier
            // markAllRead does not carry across.
            message = new Message()
                    .setTimestamp(notification.getPostTime())
                    .setText(notification.getText());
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
            // The single message is replaced on every update, so each update counts as a change.
            return true;
        }

        @Override
        public int getUnreadCount() {
            // Only one message is held, so the count is always 0 or 1.
            return message.isRead() ? 0 : 1;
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
            // The double-brace initializer builds an anonymous ArrayList subclass holding the one
            // message; each call makes a new list, so adding to or removing from it leaves the
            // stored state alone.
            return new ArrayList<Message>() {{
                add(message);
            }};
        }

        @Override
        public void markAllRead() {
            message.setRead(true);
        }

    }

    public static class Dispatcher implements AppRegistry.MessageNotifier {

        @Override
        public void post(Context context, NotificationInfo notification) {
            // With grouping on, the id is the package name's hash code widened to long; otherwise
            // it is the fixed 12052015L. cancel computes the id the same way, so it removes the
            // head that post created as long as the grouping setting has not changed in between.
            long id = new BasePreferences.GlobalSettings(context).isGrouping() ?
                    "com.cydera.notifly".hashCode() : 12052015L;
            FlyperService.requestPost(context, FlyperService.class, id, notification);
        }

        @Override
        public void cancel(Context context, NotificationInfo notification) {
            long id = new BasePreferences.GlobalSettings(context).isGrouping() ?
                    "com.cydera.notifly".hashCode() : 12052015L;
            FlyperService.requestRemove(context, FlyperService.class, id);
        }

        @Override
        public void deliver(Context context, NotificationInfo notification) {
            // Delivery goes through NotificationService.cancelNotifly with the notification,
            // rather than cancelling the whole package as the Skype profile does.
            NotificationService.cancelNotifly(context, notification);
        }

    }

    public static class NotiflySettings implements AppRegistry.AppBehavior {

        @Override
        public boolean isCancel(Context context) {
            // This is fixed to true instead of being read from per-app settings as in the other
            // profiles.
            return true;
        }

        @Override
        public boolean shouldIgnore(Context context, NotificationInfo notification) {
            // Ignored unless the notification has a wear reply and its id equals the fixed id the
            // Dispatcher uses when grouping is off.
            return !notification.hasWearReply() || notification.getId() != 12052015;
        }

        @Override
        public boolean isBinded(Context context) {
            return false;
        }

        @Override
        public boolean isDisabled(Context context) {
            return false;
        }

        @Override
        public boolean isAutoClosable(Context context) {
            return false;
        }

        @Override
        public boolean isGroupable(Context context) {
            return false;
        }

        @Override
        public AppIcon buildAvatar(Context context) {
            // The avatar color argument is a fixed 16 here, not a value taken from the stored
            // settings.
            return AppIcon.create(context, 16);
        }

        @Override
        public BasePreferences.AppSettings getSettings(Context context) {
            // Per-app settings are stored under the package name.
            return new BasePreferences.AppSettings(context, "com.cydera.notifly");
        }

    }

    public static class TitleFormatter implements AppRegistry.NotificationKeys {

        @Override
        public String getKey(NotificationInfo notification) {
            // The package name and the title are joined with no separator, so a title "Update"
            // gives "com.cydera.notiflyUpdate". A null title becomes the text "null" through Java
            // string concatenation.
            return notification.getPackageName() + notification.getTitle();
        }

        @Override
        public String getSubKey(NotificationInfo notification) {
            // The subkey is the title text alone, or null when the notification has no title.
            return notification.getTitle() != null ? notification.getTitle().toString() : null;
        }

    }
}
