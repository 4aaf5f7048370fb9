/*
 * Adapts notifications from the package com.google.android.apps.messaging into the app's
 * conversation model through AppRegistry.NotificationApp. MessengerSettings drops notifications
 * with no title, with a count-style title, or from a blocked conversation. MessengerConversation
 * keys incoming messages by their text alone, so a repeated text adds nothing, and getMessages
 * returns a copy sorted by post time. MessengerKeyResolver keys on the full title, and
 * MessengerNotifier posts and removes entries through FlyperService with ids that depend on the
 * global grouping setting.
 */
package com.cydera.notifly.apps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.cydera.notifly.R;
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
import java.util.regex.Pattern;

public class MessengerHandler implements AppRegistry.NotificationApp {
    @Override
    public String getPackageName() {
        return "com.google.android.apps.messaging";
    }

    @Override
    public AppRegistry.AppInfo getInfo() {
        return new MessengerAppInfo();
    }

    @Override
    public AppRegistry.AppBehavior getBehavior() {
        return new MessengerSettings();
    }

    @Override
    public AppRegistry.MessageHandler getHandler() {
        // Returns a new, empty MessengerConversation on every call, so message state is held per
        // instance.
        return new MessengerConversation();
    }

    @Override
    public AppRegistry.MessageNotifier getNotifier() {
        return new MessengerNotifier();
    }

    @Override
    public AppRegistry.NotificationKeys getKeys() {
        return new MessengerKeyResolver();
    }

    public static class MessengerAppInfo implements AppRegistry.AppInfo {
        @Override
        public String getLabel(@NonNull Context context) {
            return AppResources.getLabel(context, AppResources.getAppInfo(context, "com.google.android.apps.messaging"));
        }

        @Override
        public Drawable getIcon(@NonNull Context context) {
            return AppResources.getIcon(context, AppResources.getAppInfo(context, "com.google.android.apps.messaging"));
        }

        @Override
        public String getSummary(@NonNull Context context) {
            return context.getString(R.string.notiflys_messenger);
        }

        @Override
        public boolean isDefault() {
            // Not a default app.
            return false;
        }

        @Override
        public boolean isHidden() {
            return false;
        }
    }

    public static class MessengerSettings implements AppRegistry.AppBehavior {
        @Override
        public boolean isCancel(@NonNull Context context) {
            return getSettings(context).isCancel();
        }

        /**
         * find() matches at the start of the title: digits followed by a space and a non-digit
         * are ignored, e.g. "3 new messages". A null title is also ignored.
         */
        @Override
        public boolean shouldIgnore(@NonNull Context context, NotificationInfo n) {
            // Titles like "3 new messages" are summaries and always ignored
            return n.getTitle() == null || Pattern.compile("^(\\d+ \\D+)").matcher(n.getTitle()).find() ||
                    n.getApp().getBehavior().getSettings(context).isBlocked(n.getConversation());
        }

        @Override
        public boolean isBinded(@NonNull Context context) {
            // Each preference getter builds a new AppSettings through getSettings, so stored
            // values are read on every call.
            return getSettings(context).isBinded();
        }

        @Override
        public boolean isDisabled(@NonNull Context context) {
            return getSettings(context).isDisabled();
        }

        @Override
        public boolean isAutoClosable(@NonNull Context context) {
            // Fixed to true, as is isGroupable below, regardless of stored settings.
            return true;
        }

        @Override
        public boolean isGroupable(@NonNull Context context) {
            return true;
        }

        @NonNull
        @Override
        public AppIcon buildAvatar(@NonNull Context context) {
            // The colour index passed to getColoring here is 5.
            return AppIcon.create(context, getSettings(context).getColoring(5));

        }

        @NonNull
        @Override
        public AppSettings getSettings(@NonNull Context context) {
            // A fresh AppSettings per call, keyed by the package name.
            return new AppSettings(context, "com.google.android.apps.messaging");
        }
    }

    public static class MessengerNotifier implements AppRegistry.MessageNotifier {
        @Override
        public void post(@NonNull Context context, @NonNull NotificationInfo notification) {
            final boolean grouping = new GlobalSettings(context).isGrouping();
            // With grouping on, all notifications from this package share the hash of the package
            // name as id; otherwise the hash of each notification identifier is used.
            final long identifier = grouping ? "com.google.android.apps.messaging".hashCode() : notification.getIdentifier().hashCode();

            FlyperService.requestPost(context, FlyperService.class, identifier, notification);
        }

        @Override
        public void cancel(@NonNull Context context, @NonNull NotificationInfo notification) {
            // Must match the id rule in post, reading the grouping setting again; a change in
            // between makes the ids differ.
            long identifier = new GlobalSettings(context).isGrouping() ? "com.google.android.apps.messaging".hashCode() : notification.getIdentifier().hashCode();
            FlyperService.requestRemove(context, FlyperService.class, identifier);
        }

        @Override
        public void deliver(@NonNull Context context, @NonNull NotificationInfo notification) {
            // Only forwards the package name to NotificationService.cancelPackage.
            NotificationService.cancelPackage(context, notification.getPackageName());
        }
    }

    public static class MessengerConversation implements AppRegistry.MessageHandler {

        /**
         * Written only by update; reply does not touch it.
         */
        private boolean changed;
        private Bitmap largeIcon;

        private CharSequence title;

        /**
         * Keyed by notification text alone, with no sender, so a repeat of any earlier text adds
         * nothing.
         */
        private HashMap<CharSequence, AppRegistry.Message> messagesByKey = new HashMap<>();

        @Override
        public void update(@NonNull Context context, @NonNull NotificationInfo latest) {
            // An absent or empty icon string keeps the earlier bitmap.
            if (latest.getNotificationIcon() != null && latest.getNotificationIcon().length() != 0) {
                largeIcon = BitmapUtils.decode(latest.getNotificationIcon());
            }

            // The title is replaced on every update, even with null, unlike LineConversation,
            // which keeps the old one.
            title = latest.getTitle();
            int size = messagesByKey.size();

            // There is no null check on the text; HashMap accepts a null key, so the first
            // notification without text stores one message with null text and later ones are
            // skipped.
            if (!messagesByKey.containsKey(latest.getText())) {
                messagesByKey.put(latest.getText(), new AppRegistry.Message()
                        .setTimestamp(latest.getPostTime())
                        .setText(latest.getText()));
            }

            // True only when this update stored a new text.
            changed = size != messagesByKey.size();
        }

        @Override
        public void reply(@NonNull Context context, CharSequence message) {
            // Keyed by the localized "you" string plus the message, so identical replies replace
            // each other; changed is left unchanged.
            messagesByKey.put(context.getString(R.string.you) + message, new AppRegistry.Message()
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
            // Counts unread entries over the map's values.
            int count = 0;

            for (AppRegistry.Message message : messagesByKey.values()) {
                if (!message.isRead()) {
                    count++;
                }
            }

            return count;
        }

        @Override
        public Bitmap getIcon() {
            return largeIcon;
        }

        @Override
        public CharSequence getTitle() {
            return title;
        }

        @NonNull
        @Override
        public List<AppRegistry.Message> getMessages() {
            // Builds a new list on each call, so sorting it or a caller's edits leave the map
            // untouched.
            List<AppRegistry.Message> messages = new ArrayList<>();

            for (AppRegistry.Message m : messagesByKey.values()) {
                messages.add(m);
            }

            // Oldest first; the map has no order, so equal timestamps can come out in either
            // order.
            Collections.sort(messages, new Comparator<AppRegistry.Message>() {
                private int compareByTime(AppRegistry.Message c1, AppRegistry.Message c2) {
                    // Direct comparison of the long timestamps, which avoids overflow from
                    // subtracting them and casting to int.
                    return c1.getTimestamp() < c2.getTimestamp() ? -1 : c1.getTimestamp() > c2.getTimestamp() ? 1 : 0;
                }

                @Override
                public int compare(AppRegistry.Message c1, AppRegistry.Message c2) {
                    return compareByTime(c1, c2);
                }
            });

            return messages;
        }

        @Override
        public void markAllRead() {
            // Marks all stored messages read, so getUnreadCount then returns 0 for them.
            for (AppRegistry.Message message : messagesByKey.values()) {
                message.setRead(true);
            }
        }
    }

    public static class MessengerKeyResolver implements AppRegistry.NotificationKeys {
        @Override
        public String getKey(@NonNull NotificationInfo notification) {
            // Keys on the whole title: "Alex" gives "com.google.android.apps.messaging.Alex"; a
            // null title falls back to the package name alone.
            return notification.getTitle() != null ? notification.getPackageName() + "." + notification.getTitle().toString() : notification.getPackageName();
        }


        @Override
        public String getSubKey(@NonNull NotificationInfo notification) {
            // The sub-key is the title, or null without one, so with a title getKey equals the
            // package name, a dot and this value.
            return notification.getTitle() != null ? notification.getTitle().toString() : null;
        }
    }
}
