/*
 * Adapts notifications from the package named in getPackageName to the AppRegistry interfaces,
 * with one nested class per role returned fresh by each getter. The message set splits lines at a
 * double space into author and text. It stores each distinct pair in a LinkedHashMap, so
 * getMessages returns arrival order without sorting, and user replies join the same map as
 * outgoing messages. isChanged is recomputed on every update from whether the map grew. The
 * actions class posts by a grouping-dependent id but removes by package name.
 */
package com.cydera.notifly.apps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.cydera.notifly.R;
import com.cydera.notifly.flyper.service.FlyperService;
import com.cydera.notifly.model.NotificationInfo;
import com.cydera.notifly.service.NotificationService;
import com.cydera.notifly.settings.BasePreferences;
import com.cydera.notifly.settings.BasePreferences.AppSettings;
import com.cydera.notifly.util.BitmapUtils;
import com.cydera.notifly.util.AppResources;
import com.cydera.ui.icon.AppIcon;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class HangoutsProvider implements AppRegistry.NotificationApp {

    @Override
    public String getPackageName() {
        return "com.google.android.talk";
    }

    @Override
    public AppRegistry.AppInfo getInfo() {
        return new HangoutsAppInfo();
    }

    @Override
    public AppRegistry.AppBehavior getBehavior() {
        return new HangoutsSettings();
    }

    @Override
    public AppRegistry.MessageHandler getHandler() {
        return new HangoutsMessageSet();
    }

    @Override
    public AppRegistry.MessageNotifier getNotifier() {
        return new HangoutsActions();
    }

    @Override
    public AppRegistry.NotificationKeys getKeys() {
        return new HangoutsTitleFormat();
    }

    public static class HangoutsAppInfo implements AppRegistry.AppInfo {

        @Override
        public String getLabel(Context context) {
            return AppResources.getLabel(context, AppResources.getAppInfo(context, "com.google.android.talk"));
        }

        @Override
        public boolean isDefault() {
            return true;
        }

        @Override
        public String getSummary(Context context) {
            return context.getString(R.string.notiflys_hangouts);
        }

        @Override
        public boolean isHidden() {
            return false;
        }

        @Override
        public Drawable getIcon(Context context) {
            return AppResources.getIcon(context, AppResources.getAppInfo(context, "com.google.android.talk"));
        }
    }

    public static class HangoutsSettings implements AppRegistry.AppBehavior {

        @Override
        public boolean isCancel(Context context) {
            return getSettings(context).isCancel();
        }

        @Override
        public boolean shouldIgnore(Context context, NotificationInfo notification) {
            // Ignored when there is no wear reply; otherwise only when isBlocked holds for the
            // conversation in the notification's own app settings.
            return !notification.hasWearReply()
                    || notification.getApp().getBehavior().getSettings(context).isBlocked(notification.getConversation());
        }

        @Override
        public boolean isBinded(Context context) {
            return getSettings(context).isBinded();
        }

        @Override
        public boolean isDisabled(Context context) {
            return getSettings(context).isDisabled();
        }

        /**
         * Auto-closing and grouping are both fixed to true, independent of stored settings.
         */
        @Override
        public boolean isAutoClosable(Context context) {
            return true;
        }

        @Override
        public boolean isGroupable(Context context) {
            return true;
        }

        @Override
        public AppIcon buildAvatar(Context context) {
            return AppIcon.create(context, getSettings(context).getColoring(10));
        }

        @Override
        public AppSettings getSettings(Context context) {
            return new AppSettings(context, "com.google.android.talk");
        }
    }

    public static class HangoutsTitleFormat implements AppRegistry.NotificationKeys {

        @Override
        public String getKey(NotificationInfo notificationInfo) {
            // With package "p" and title "Alice" the key is "p.Alice"; without a title the key is
            // the bare package name.
            return notificationInfo.getTitle() != null
                    ? notificationInfo.getPackageName() + "." + notificationInfo.getTitle().toString()
                    : notificationInfo.getPackageName();
        }

        @Override
        public String getSubKey(NotificationInfo notificationInfo) {
            return notificationInfo.getTitle() != null
                    ? notificationInfo.getTitle().toString()
                    : null;
        }
    }

    public static class HangoutsMessageSet implements AppRegistry.MessageHandler {

        /**
         * Insertion ordered, so values come out in arrival order. Keys are author followed by
         * message text, and replies use the "you" string followed by the reply.
         */
        private LinkedHashMap<CharSequence, AppRegistry.Message> messagesByKey = new LinkedHashMap<>();

        private Bitmap avatar;

        private CharSequence title;

        /**
         * Recomputed by every update, so an update without text sets it to false.
         */
        private boolean hasNewMessages;

        @Override
        public void update(Context context, NotificationInfo n) {
            avatar = n.getNotificationIcon() != null && n.getNotificationIcon().length() != 0 ?
                    BitmapUtils.decode(n.getNotificationIcon()) : avatar;
            title = n.getTitle();

            int oldSize = messagesByKey != null ? messagesByKey.size() : 0;
            if (n.getText() != null) {
                // Stays null when the text has no double space, meaning the stored message has no
                // sender.
                String author = null;
                CharSequence messageText = null;

                // Sender and message are separated by two spaces
                if (n.getText().toString().contains("  ")) {
                    // Takes everything before the first double space; "Alice  hi" gives "Alice".
                    author = n.getText().toString().split("  ")[0];
                }

                // "Alice  hi" yields author "Alice" and text "hi". All after the first separator is
                // kept, so "Alice  hi  there" stores "hi  there". "Alice  " splits into a single part, so the
                // whole text becomes the message while author is still "Alice".
                if (n.getText().toString().contains("  ") && n.getText().toString().split("  ").length >= 2) {
                    messageText = n.getText().toString().split("  ", 2)[1];
                } else {
                    messageText = n.getText();
                }

                // Java string concatenation turns a null author into "null", so "hi" with no
                // sender is keyed "nullhi". An existing key is not replaced, which keeps the first
                // timestamp.
                if (!messagesByKey.containsKey(author + "" + messageText))
                    messagesByKey.put(author + "" + messageText, new AppRegistry.Message()
                            .setTimestamp(n.getPostTime())
                            .setSender(author)
                            .setText(messageText));
            }

            // With 2 stored, a new line makes the size 3 and the flag true; a repeated line keeps
            // 2 and gives false.
            hasNewMessages = oldSize != messagesByKey.size();
        }

        @Override
        public void reply(Context context, CharSequence message) {
            // A repeated reply has the same key, so put replaces the earlier value; a
            // LinkedHashMap keeps a re-put key at its original position.
            messagesByKey.put(context.getString(R.string.you) + message, new AppRegistry.Message()
                    .setOutgoing(true).setTimestamp(System.currentTimeMillis())
                    .setSender(context.getString(R.string.you)).setText(message));
        }

        @Override
        public boolean canReply() {
            return true;
        }

        @Override
        public boolean isChanged() {
            return hasNewMessages;
        }

        @Override
        public int getUnreadCount() {
            // Counts each stored message whose read flag is unset, replies included.
            int unreadCount = 0;

            for (AppRegistry.Message message : messagesByKey.values()) {
                unreadCount = !message.isRead() ? unreadCount + 1 : unreadCount;
            }

            return unreadCount;
        }

        @Override
        public Bitmap getIcon() {
            return avatar;
        }

        @Override
        public CharSequence getTitle() {
            return title;
        }

        @Override
        public List<AppRegistry.Message> getMessages() {
            // No sort is needed because the map yields insertion order.
            List<AppRegistry.Message> messages = new ArrayList<>();

            for (AppRegistry.Message message : messagesByKey.values())
                messages.add(message);

            return messages;
        }

        @Override
        public void markAllRead() {
            for (AppRegistry.Message message : messagesByKey.values()) {
                message.setRead(true);
            }
        }
    }

    public static class HangoutsActions implements AppRegistry.MessageNotifier {

        @Override
        public void post(Context context, NotificationInfo notificationInfo) {
            // With global grouping on, all notifications of this package share the id from the
            // package name's hash; otherwise each uses the hash of its identifier.
            long id = new BasePreferences.GlobalSettings(context)
                    .isGrouping() ? "com.google.android.talk".hashCode() : notificationInfo.getIdentifier().hashCode();
            FlyperService.requestPost(context, FlyperService.class, id, notificationInfo);
        }

        @Override
        public void cancel(Context context, NotificationInfo notificationInfo) {
            // Removal is by package name, not by the id that post computed, so it reaches either
            // kind of slot.
            FlyperService.requestRemovePackage(context, FlyperService.class,
                    notificationInfo.getPackageName());
        }

        @Override
        public void deliver(Context context, NotificationInfo notificationInfo) {
            // Delivery cancels by package name through NotificationService.
            NotificationService.cancelPackage(context, notificationInfo.getPackageName());
        }
    }
}
