/*
 * Adapts notifications from the package jp.naver.line.android into the app's conversation model
 * through AppRegistry.NotificationApp, with the same set of helpers as the other handlers here.
 * LineSettings drops notifications without a wear reply, titled "LINE", or from a blocked
 * conversation. LineConversation stores each incoming message under a key of sender plus text, so
 * repeated notifications with identical content add nothing, and getMessages rebuilds a list
 * sorted by post time. LineKeyResolver reads titles of the form "sender - conversation" and keys
 * on the conversation part, so one conversation collects messages from many senders; LineNotifier
 * posts and removes the combined view through FlyperService.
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

public class LineHandler implements AppRegistry.NotificationApp {
    @Override
    public String getPackageName() {
        return "jp.naver.line.android";
    }

    @Override
    public AppRegistry.AppInfo getInfo() {
        return new LineAppInfo();
    }

    @Override
    public AppRegistry.AppBehavior getBehavior() {
        return new LineSettings();
    }

    @Override
    public AppRegistry.MessageHandler getHandler() {
        // Returns a new, empty LineConversation on every call; the map, title and icon live only
        // in that instance.
        return new LineConversation();
    }

    @Override
    public AppRegistry.MessageNotifier getNotifier() {
        return new LineNotifier();
    }

    @Override
    public AppRegistry.NotificationKeys getKeys() {
        return new LineKeyResolver();
    }

    public static class LineAppInfo implements AppRegistry.AppInfo {
        @Override
        public String getLabel(@NonNull Context context) {
            return AppResources.getLabel(context, AppResources.getAppInfo(context, "jp.naver.line.android"));
        }

        @Override
        public Drawable getIcon(@NonNull Context context) {
            return AppResources.getIcon(context, AppResources.getAppInfo(context, "jp.naver.line.android"));
        }

        @Override
        public String getSummary(@NonNull Context context) {
            return context.getString(R.string.notiflys_line);
        }

        @Override
        public boolean isDefault() {
            // Not a default app, unlike KakaoAppInfo.
            return false;
        }

        @Override
        public boolean isHidden() {
            return false;
        }
    }

    public static class LineSettings implements AppRegistry.AppBehavior {
        @Override
        public boolean isCancel(@NonNull Context context) {
            return getSettings(context).isCancel();
        }

        @Override
        public boolean shouldIgnore(@NonNull Context context, NotificationInfo n) {
            // Ignored when there is no wear reply, when the title is "LINE" in any case, or when
            // the conversation reports isBlocked.
            return (!n.hasWearReply() || (n.getTitle() != null && n.getTitle().toString().equalsIgnoreCase("LINE")))
                    || n.getApp().getBehavior().getSettings(context).isBlocked(n.getConversation());
        }

        @Override
        public boolean isBinded(@NonNull Context context) {
            // Preference getters each build a new AppSettings through getSettings, so values are
            // never cached here.
            return getSettings(context).isBinded();
        }

        @Override
        public boolean isDisabled(@NonNull Context context) {
            return getSettings(context).isDisabled();
        }

        @Override
        public boolean isAutoClosable(@NonNull Context context) {
            // Fixed to true, as is isGroupable below; the stored settings are not consulted.
            return true;
        }

        @Override
        public boolean isGroupable(@NonNull Context context) {
            return true;
        }

        @NonNull
        @Override
        public AppIcon buildAvatar(@NonNull Context context) {
            // Same colouring call as the other handlers but with 11.
            return AppIcon.create(context, getSettings(context).getColoring(11));
        }

        @NonNull
        @Override
        public AppSettings getSettings(@NonNull Context context) {
            // One AppSettings per call, keyed by the package name.
            return new AppSettings(context, "jp.naver.line.android");
        }
    }

    public static class LineNotifier implements AppRegistry.MessageNotifier {
        @Override
        public void post(@NonNull Context context, @NonNull NotificationInfo notification) {
            final boolean grouping = new GlobalSettings(context).isGrouping();
            // With grouping on, every notification from this package maps to the hash of the
            // package name and shares one posted entry; otherwise each notification identifier
            // hashes to its own id.
            final long identifier = grouping ? "jp.naver.line.android".hashCode() : notification.getIdentifier().hashCode();

            FlyperService.requestPost(context, FlyperService.class, identifier, notification);
        }

        @Override
        public void cancel(@NonNull Context context, @NonNull NotificationInfo notification) {
            // Must compute the id as post does; if the grouping setting changes between the two
            // calls, this removes a different id than was posted.
            long identifier = new GlobalSettings(context).isGrouping() ? "jp.naver.line.android".hashCode() : notification.getIdentifier().hashCode();
            FlyperService.requestRemove(context, FlyperService.class, identifier);
        }

        @Override
        public void deliver(@NonNull Context context, @NonNull NotificationInfo notification) {
            // Only passes the package name to NotificationService.cancelPackage.
            NotificationService.cancelPackage(context, notification.getPackageName());
        }
    }

    public static class LineConversation implements AppRegistry.MessageHandler {

        /**
         * Set by update only; reply does not change it.
         */
        private boolean changed;

        private Bitmap largeIcon;
        private CharSequence title;

        /**
         * Keys are the sender and text joined with nothing between. A HashMap keeps no order, so
         * getMessages sorts by timestamp.
         */
        private HashMap<CharSequence, AppRegistry.Message> messagesByKey = new HashMap<>();

        @Override
        public void update(@NonNull Context context, @NonNull NotificationInfo latest) {
            // A null or empty icon string leaves the earlier bitmap in place.
            if (latest.getNotificationIcon() != null && latest.getNotificationIcon().length() != 0) {
                largeIcon = BitmapUtils.decode(latest.getNotificationIcon());
            }

            // A null title keeps the previous title; otherwise the shown title comes from
            // getConversation rather than the raw notification title.
            title = latest.getTitle() != null ? latest.getConversation() : title;
            int size = messagesByKey.size();

            // Both title and text are required; a notification missing either adds nothing and
            // leaves changed false.
            if (latest.getTitle() != null && latest.getText() != null) {
                // Title may come as "sender - conversation"
                String sender = latest.getTitle().toString().contains(" - ") ?
                        latest.getTitle().toString().split(" - ")[0] : null;

                // The sender is the part before the first " - ", so "Bob - Friends" gives "Bob"; a
                // title without " - " gives a null sender.
                CharSequence text = latest.getText();
                // Sender "Bob" and text "hi" give key "Bobhi"; a null sender turns into the string
                // "null", giving "nullhi". A repeat with the same key is skipped and keeps its
                // first timestamp.
                if (!messagesByKey.containsKey(sender + "" + text)) {
                    messagesByKey.put(sender + "" + text, new AppRegistry.Message()
                            .setTimestamp(latest.getPostTime())
                            .setSender(sender)
                            .setText(text));
                }
            }
            // True only when this call stored a new key.
            changed = size != messagesByKey.size();
        }

        @Override
        public void reply(@NonNull Context context, CharSequence message) {
            // Keyed by the localized "you" string plus the message, so sending the same reply
            // twice replaces the earlier entry instead of adding one; changed is not updated.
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
            // Counts unread entries across all map values, in no set order.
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
            // Copies the map's values into a new list on each call, so sorting or editing it
            // leaves the map untouched.
            List<AppRegistry.Message> messages = new ArrayList<>();

            for (AppRegistry.Message m : messagesByKey.values()) {
                messages.add(m);
            }

            // Sorts oldest first. Collections.sort is stable, but the map's iteration order is
            // unspecified, so messages with equal timestamps can come out in any order.
            Collections.sort(messages, new Comparator<AppRegistry.Message>() {
                private int compareByTime(AppRegistry.Message c1, AppRegistry.Message c2) {
                    // Compares the long timestamps directly instead of subtracting, which avoids
                    // overflow from casting a large difference to int.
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
            // Marks every stored message read; getUnreadCount then returns 0 for the messages
            // held.
            for (AppRegistry.Message message : messagesByKey.values()) {
                message.setRead(true);
            }
        }
    }

    public static class LineKeyResolver implements AppRegistry.NotificationKeys {
        @Override
        public String getKey(@NonNull NotificationInfo notification) {
            // "Bob - Friends" gives "jp.naver.line.android.Friends", so messages from different
            // senders in one conversation share a key. "Bob - " keys on the whole title, as in
            // getSubKey.
            if(notification.getTitle() != null) {
                return notification.getTitle().toString().contains(" - ") &&
                        notification.getTitle().toString().split(" - ").length >= 2 ?
                        notification.getPackageName() + "." +
                                notification.getTitle().toString().split(" - ")[1] :
                        notification.getPackageName() + "." +
                                notification.getTitle().toString();
            }

            // A null title keys on the bare package name, so all untitled notifications share one
            // key.
            return notification.getPackageName();
        }

        @Override
        public String getSubKey(@NonNull NotificationInfo notification) {
            // Uses the same split rule as getKey, so whenever a title exists getKey equals the
            // package name, a dot and this sub-key; "Bob - Friends" gives "Friends".
            return notification.getTitle() != null ?
                    notification.getTitle().toString().contains(" - ") &&
                            notification.getTitle().toString().split(" - ").length >= 2 ?
                            notification.getTitle().toString().split(" - ")[1] :
                            notification.getTitle().toString() :
                    null;
        }
    }
}
