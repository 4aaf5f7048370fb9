/*
 * Describes how Skype notifications are handled, through a profile whose getters each return a
 * fresh nested part. MessageState builds a growing conversation: each update reads either the
 * notification's text lines or its single text, splits a sender off at a double space, and appends
 * the result. The changed flag compares the list size before and after the update. Dispatcher
 * derives the head id from the conversation identifier unless global grouping is on. SkypeSettings
 * reads most of its flags from per-app settings stored under the package name and ignores
 * notifications that lack a wear reply or come from a blocked conversation.
 */
package com.cydera.notifly.apps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.cydera.notifly.R;
import com.cydera.notifly.apps.AppRegistry.Message;
import com.cydera.notifly.flyper.service.FlyperService;
import com.cydera.notifly.model.NotificationInfo;
import com.cydera.notifly.service.NotificationService;
import com.cydera.notifly.settings.BasePreferences;
import com.cydera.notifly.util.AppResources;
import com.cydera.notifly.util.BitmapUtils;
import com.cydera.ui.icon.AppIcon;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SkypeProfile implements AppRegistry.NotificationApp {

    @Override
    public String getPackageName() {
        // The same package literal keys the app info lookup, the grouping id and the per-app
        // settings.
        return "com.skype.raider";
    }

    @Override
    public AppRegistry.AppInfo getInfo() {
        return new AppInfo();
    }

    @Override
    public AppRegistry.AppBehavior getBehavior() {
        return new SkypeSettings();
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
            return AppResources.getLabel(context, AppResources.getAppInfo(context, "com.skype.raider"));
        }

        @Override
        public boolean isDefault() {
            return false;
        }

        @Override
        public String getSummary(Context context) {
            // The summary is a localized string resource rather than text derived from the
            // package.
            return context.getString(R.string.notiflys_skype);
        }

        @Override
        public boolean isHidden() {
            return false;
        }

        @Override
        public Drawable getIcon(Context context) {
            return AppResources.getIcon(context, AppResources.getAppInfo(context, "com.skype.raider"));
        }

    }

    /**
     * Accumulates messages across updates. The list is only appended to and is never cleared; a
     * text line already seen is not added again.
     */
    public static class MessageState implements AppRegistry.MessageHandler {

        /**
         * The icon persists across updates, because update keeps the old bitmap when a
         * notification carries no icon data.
         */
        private Bitmap icon;
        private CharSequence title;
        /**
         * Only update sets this flag. reply leaves it untouched, so isChanged describes the most
         * recent update.
         */
        private boolean changed;
        /**
         * The list is created once and never reassigned, which makes the null check in update
         * always take its size.
         */
        private ArrayList<Message> messages = new ArrayList<>();
        // Text lines repeat the earlier messages (also one first posted as the text), so each is added once
        private HashSet<String> lines = new HashSet<>();

        @Override
        public void update(Context context, NotificationInfo notification) {
            // A null or zero-length icon string keeps the previous bitmap. Otherwise the new icon
            // is decoded and replaces it.
            icon = notification.getNotificationIcon() == null || notification.getNotificationIcon().length() == 0
                    ? icon : BitmapUtils.decode(notification.getNotificationIcon());
            title = notification.getTitle();
            int previous = messages != null ? messages.size() : 0;
            // Lines carrying a sender are split on a double space: "sender  text".
            if (notification.getTextLines() != null) {
                for (CharSequence message : notification.getTextLines()) {
                    // A null line returns from update at once, so the lines after it are skipped
                    // and changed keeps its value from the previous update.
                    if (message == null) return;
                    // HashSet.add returns false for a line already recorded, which skips the line
                    // without adding a message.
                    if (!lines.add(message.toString())) continue;
                    // Example: "Ann  hi" gives sender "Ann" and text "hi", while "Ann  hi  there"
                    // keeps "hi  there". "Ann  " splits to one part because trailing empty parts are
                    // dropped, so it is stored whole as text.
                    if (!message.toString().contains("  ") || message.toString().split("  ").length < 2) {
                        // All messages taken from one notification share its post time as their
                        // timestamp.
                        messages.add(new Message()
                                .setTimestamp(notification.getPostTime())
                                .setText(message));
                    } else {
                        messages.add(new Message()
                                .setTimestamp(notification.getPostTime())
                                .setSender(message.toString().split("  ")[0])
                                .setText(message.toString().split("  ", 2)[1]));
                    }
                }
            } else {
                // A missing text also returns before changed is recomputed, leaving the previous
                // value.
                if (notification.getText() == null) return;
                // The result of add is not checked here, so the same single text posted twice is
                // appended as two messages.
                lines.add(notification.getText().toString());
                if (!notification.getText().toString().contains("  ") || notification.getText().toString().split("  ").length < 2) {
                    messages.add(new Message()
                            .setTimestamp(notification.getPostTime())
                            .setText(notification.getText()));
                } else {
                    // The sender is everything before the first double space. The two-part split
                    // keeps later double spaces inside the text.
                    messages.add(new Message()
                            .setTimestamp(notification.getPostTime())
                            .setSender(notification.getText().toString().split("  ")[0])
                            .setText(notification.getText().toString().split("  ", 2)[1]));
                }
            }
            // The flag is true only when at least one message was appended. Example: two lines
            // that were both seen before leave the size at 3, so the flag becomes false.
            changed = previous != messages.size();
        }

        @Override
        public void reply(Context context, CharSequence message) {
            // A reply is appended as an outgoing message with the localized "you" sender and the
            // current time. It is not added to lines, so an identical incoming line is still
            // accepted later.
            messages.add(new Message()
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
            // Each message whose read flag is unset counts once, so after markAllRead only
            // messages added later are counted.
            int unread = 0;
            for (Message message : messages) {
                unread = !message.isRead() ? unread + 1 : unread;
            }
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
            // The live internal list is returned, so changes a caller makes to it also change this
            // state.
            return messages;
        }

        @Override
        public void markAllRead() {
            for (Message message : messages) {
                message.setRead(true);
            }
        }

    }

    public static class Dispatcher implements AppRegistry.MessageNotifier {

        @Override
        public void post(Context context, NotificationInfo notification) {
            // With grouping on, every Skype head shares the package-name hash. Otherwise each
            // identifier gets its own id. cancel repeats the same choice, so it targets the head
            // that post used as long as the setting has not changed.
            long id = new BasePreferences.GlobalSettings(context).isGrouping() ?
                    "com.skype.raider".hashCode() : notification.getIdentifier().hashCode();
            FlyperService.requestPost(context, FlyperService.class, id, notification);
        }

        @Override
        public void cancel(Context context, NotificationInfo notification) {
            long id = new BasePreferences.GlobalSettings(context).isGrouping() ?
                    "com.skype.raider".hashCode() : notification.getIdentifier().hashCode();
            FlyperService.requestRemove(context, FlyperService.class, id);
        }

        @Override
        public void deliver(Context context, NotificationInfo notification) {
            // Delivery cancels every notification of the package, not only the one passed in.
            NotificationService.cancelPackage(context, notification.getPackageName());
        }

    }

    public static class SkypeSettings implements AppRegistry.AppBehavior {

        @Override
        public boolean isCancel(Context context) {
            // This flag is read from per-app settings, like isBinded and isDisabled below.
            return getSettings(context).isCancel();
        }

        @Override
        public boolean shouldIgnore(Context context, NotificationInfo notification) {
            // A notification is ignored when it has no wear reply or when its conversation is
            // blocked. The settings are reached through the notification's own app behavior rather
            // than through this instance.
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
            // Skype heads are always auto-closable and groupable, whatever the stored settings
            // say.
            return true;
        }

        @Override
        public boolean isGroupable(Context context) {
            return true;
        }

        @Override
        public AppIcon buildAvatar(Context context) {
            // The stored coloring is looked up with 7 passed in, and the result sizes or tints the
            // avatar through AppIcon.create.
            return AppIcon.create(context, getSettings(context).getColoring(7));
        }

        @Override
        public BasePreferences.AppSettings getSettings(Context context) {
            return new BasePreferences.AppSettings(context, "com.skype.raider");
        }

    }

    public static class TitleFormatter implements AppRegistry.NotificationKeys {

        @Override
        public String getKey(NotificationInfo notification) {
            // A title "Ann" gives "com.skype.raider.Ann". A null title gives the bare package
            // name, so all untitled notifications share one key.
            return notification.getTitle() != null ? notification.getPackageName() + "."  + notification.getTitle().toString() : notification.getPackageName();
        }

        @Override
        public String getSubKey(NotificationInfo notification) {
            // The subkey is the title text alone, or null when there is no title.
            return notification.getTitle() != null ? notification.getTitle().toString() : null;
        }

    }

}
