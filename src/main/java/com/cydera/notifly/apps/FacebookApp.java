/*
 * Supports one app through fresh notifier, handler, keys, behaviour and info objects from each
 * getter, all fixed to one package name. Unlike ChompSmsApp, its handler keeps messages across
 * updates in a map keyed by sender and text, so each update adds at most one new message and
 * repeated lines are stored once. The sender is split off the notification text at the first ": ",
 * replies are stored as outgoing messages under the R.string.you label, and getMessages sorts
 * everything by timestamp. Posting, cancelling, keys and ignore rules follow the same pattern as
 * ChompSmsApp, except that delivery cancels the single notification and grouping is allowed.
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class FacebookApp implements NotificationApp {

    @Override
    public String getPackageName() {
        return "com.facebook.orca";
    }

    @Override
    public AppInfo getInfo() {
        return new FacebookInfo();
    }

    @Override
    public AppBehavior getBehavior() {
        return new FacebookBehavior();
    }

    @Override
    public MessageHandler getHandler() {
        return new FacebookHandler();
    }

    @Override
    public MessageNotifier getNotifier() {
        return new FacebookNotifier();
    }

    @Override
    public NotificationKeys getKeys() {
        return new FacebookKeys();
    }

    public static class FacebookNotifier implements MessageNotifier {

        @Override
        public void post(Context context, NotificationInfo notification) {
            // With grouping on, every notification of this app uses the package name's hash as its
            // id. With grouping off, each identifier gets its own hash, so cancel must compute the
            // id the same way.
            long id = new GlobalSettings(context).isGrouping() ?
                    "com.facebook.orca".hashCode() :
                    notification.getIdentifier().hashCode();

            FlyperService.requestPost(context, FlyperService.class, id, notification);
        }

        @Override
        public void cancel(Context context, NotificationInfo notification) {
            long id = new GlobalSettings(context).isGrouping() ?
                    "com.facebook.orca".hashCode() :
                    notification.getIdentifier().hashCode();

            FlyperService.requestRemove(context, FlyperService.class, id);
        }

        @Override
        public void deliver(Context context, NotificationInfo notification) {
            NotificationService.cancelNotifly(context, notification);
        }
    }

    public static class FacebookHandler implements MessageHandler {

        /**
         * True only when the last update added a message; reply does not set it.
         */
        private boolean changed;
        private Bitmap icon;
        private CharSequence title;
        /**
         * Keyed by sender and text joined with no separator. Entries are never removed, so the map
         * grows with every distinct line.
         */
        private HashMap<CharSequence, Message> messages = new HashMap<>();

        @Override
        public void update(Context context, NotificationInfo notification) {
            icon = notification.getNotificationIcon() != null &&
                    notification.getNotificationIcon().length() != 0 ?
                    BitmapUtils.decode(notification.getNotificationIcon()) : icon;

            title = notification.getTitle();
            // Size before this update; comparing it afterwards sets changed.
            int previous = messages.size();
            // Without both a title and a text, nothing is added and changed becomes false.
            if (notification.getTitle() != null && notification.getText() != null) {
                // Text "Ann: hi: there" gives sender Ann and text "hi: there". Text without ": "
                // keeps a null sender and the whole text. For "Ann: ", split drops the trailing
                // empty part, the length check fails, and the text stays "Ann: " with sender Ann.
                CharSequence sender = notification.getText().toString().
                        contains(": ") ? notification.getText().toString().split(": ")[0] :
                        null;

                // Only the first ": " separates the sender; the rest belongs to the text
                CharSequence text = notification.getText().toString().contains(": ") &&
                        notification.getText().toString().split(": ").length >= 2 ?
                        notification.getText().toString().split(": ", 2)[1] :
                        notification.getText();

                // A repeated sender and text is skipped, so the first copy keeps its timestamp and
                // read flag. A null sender becomes the word null inside the key.
                if (!messages.containsKey(sender + "" + text)) {
                    messages.put(sender + "" + text, new Message()
                            .setTimestamp(notification.getPostTime())
                            .setSender(sender)
                            .setText(text));
                }
            }

            changed = previous != messages.size();
        }

        @Override
        public void reply(Context context, CharSequence message) {
            // Stored under the same sender-plus-text key shape that update uses, with the
            // localized R.string.you text as sender. An incoming line with that sender and the
            // same text is then not added again.
            messages.put(context.getString(R.string.you) +
                    message, new Message()
                    .setOutgoing(true)
                    .setTimestamp(System.currentTimeMillis())
                    .setSender(context.getString(R.string.you))
                    .setText(message));
        }

        @Override
        public boolean canReply() {
            return true;
        }

        @Override
        public boolean isChanged() {
            return changed;
        }

        @Override
        public int getUnreadCount() {
            // Messages persist across updates, so read flags set by markAllRead survive and only
            // lines added later count as unread.
            int unread = 0;
            for (Message message : messages.values())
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
            ArrayList<Message> orderedMessages = new ArrayList<>();
            for (Message message : messages.values())
                orderedMessages.add(message);

            // Map order is arbitrary, so messages are sorted by timestamp, oldest first. Equal
            // timestamps keep whatever order the map gave.
            Collections.sort(orderedMessages, new Comparator<Message>() {
                public int compareByTimestamp(Message lhs, Message rhs) {
                    return lhs.getTimestamp() < rhs.getTimestamp() ? -1 :
                            lhs.getTimestamp() > rhs.getTimestamp() ? 1 : 0;
                }

                @Override
                public int compare(Message lhs, Message rhs) {
                    return compareByTimestamp(lhs, rhs);
                }
            });

            return orderedMessages;
        }

        @Override
        public void markAllRead() {
            for (Message message : messages.values())
                message.setRead(true);
        }
    }

    public static class FacebookKeys implements NotificationKeys {

        @Override
        public String getKey(NotificationInfo notification) {
            // With title Ann and package p, the key is p.Ann and the sub key is Ann. Without a
            // title, the key is just p and the sub key is null.
            return notification.getTitle() != null ?
                    notification.getPackageName() + "." + notification.getTitle().toString() :
                    notification.getPackageName();
        }

        @Override
        public String getSubKey(NotificationInfo notification) {
            return notification.getTitle() != null ? notification.getTitle().toString() : null;
        }
    }

    public static class FacebookBehavior implements AppBehavior {

        @Override
        public boolean isCancel(Context context) {
            return getSettings(context).isCancel();
        }

        @Override
        public boolean shouldIgnore(Context context, NotificationInfo notification) {
            // A notification is ignored when it has no wear reply, in which case settings are not
            // read, or when its conversation is blocked in the app's settings.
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
            // ChompSmsApp returns false here.
            return true;
        }

        @Override
        public AppIcon buildAvatar(Context context) {
            return AppIcon.create(context, getSettings(context).getColoring(6));
        }

        @Override
        public AppSettings getSettings(Context context) {
            // Each call builds a new AppSettings; isCancel, isBinded, isDisabled and buildAvatar
            // all read through it.
            return new AppSettings(context, "com.facebook.orca");
        }
    }

    public static class FacebookInfo implements AppInfo {

        @Override
        public String getLabel(Context context) {
            // Label and icon come from the installed app's info, looked up by package name.
            return AppResources.getLabel(context, AppResources.getAppInfo(context, "com.facebook.orca"));
        }

        @Override
        public boolean isDefault() {
            return false;
        }

        @Override
        public String getSummary(Context context) {
            return context.getString(R.string.notiflys_facebook);
        }

        @Override
        public boolean isHidden() {
            return false;
        }

        @Override
        public Drawable getIcon(Context context) {
            return AppResources.getIcon(context, AppResources.getAppInfo(context, "com.facebook.orca"));
        }
    }
}
