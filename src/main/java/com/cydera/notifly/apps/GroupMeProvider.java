/*
 * Adapts notifications from the package named in getPackageName to the AppRegistry interfaces,
 * with one nested class per role returned fresh by each getter. The message set gathers distinct
 * texts in a HashMap and splits "sender: message" lines into sender and body. It also adds the
 * user's own replies as outgoing messages. isChanged reports whether the last update carrying text
 * grew the map, and getMessages sorts by timestamp because the map keeps no order. The actions
 * class computes the same id in post and cancel, so a removal reaches the slot a post used.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class GroupMeProvider implements AppRegistry.NotificationApp {

    @Override
    public String getPackageName() {
        return "com.groupme.android";
    }

    @Override
    public AppRegistry.AppInfo getInfo() {
        return new GroupMeAppInfo();
    }

    @Override
    public AppRegistry.AppBehavior getBehavior() {
        return new GroupMeSettings();
    }

    @Override
    public AppRegistry.MessageHandler getHandler() {
        return new GroupMeMessageSet();
    }

    @Override
    public AppRegistry.MessageNotifier getNotifier() {
        return new GroupMeActions();
    }

    @Override
    public AppRegistry.NotificationKeys getKeys() {
        return new GroupMeTitleFormat();
    }

    public static class GroupMeAppInfo implements AppRegistry.AppInfo {

        @Override
        public String getLabel(Context context) {
            return AppResources.getLabel(context, AppResources.getAppInfo(context, "com.groupme.android"));
        }

        @Override
        public boolean isDefault() {
            return false;
        }

        @Override
        public String getSummary(Context context) {
            return context.getString(R.string.notiflys_groupme);
        }

        @Override
        public boolean isHidden() {
            return false;
        }

        @Override
        public Drawable getIcon(Context context) {
            return AppResources.getIcon(context, AppResources.getAppInfo(context, "com.groupme.android"));
        }
    }

    public static class GroupMeSettings implements AppRegistry.AppBehavior {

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
            return AppIcon.create(context, getSettings(context).getColoring(7));
        }

        @Override
        public AppSettings getSettings(Context context) {
            // Each call builds a new AppSettings for the package, so isCancel, isBinded and
            // isDisabled each read it afresh.
            return new AppSettings(context, "com.groupme.android");
        }
    }

    public static class GroupMeTitleFormat implements AppRegistry.NotificationKeys {

        @Override
        public String getKey(NotificationInfo notificationInfo) {
            // With package "p" and title "Team" the key is "p.Team"; without a title the key is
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

    public static class GroupMeMessageSet implements AppRegistry.MessageHandler {

        /**
         * Holds every distinct incoming message and the user's replies; getMessages,
         * getUnreadCount and markAllRead all walk its values.
         */
        private HashMap<CharSequence, AppRegistry.Message> messagesByKey = new HashMap<>();

        private Bitmap avatar;

        private CharSequence title;

        /**
         * Set only by updates that carry text, so a text-less update or a reply leaves it as it
         * was.
         */
        private boolean hasNewMessages;

        @Override
        public void update(Context context, NotificationInfo n) {
            avatar = n.getNotificationIcon() != null && n.getNotificationIcon().length() != 0 ?
                    BitmapUtils.decode(n.getNotificationIcon()) : avatar;
            // The display title is the notification title, the same value the key format builds
            // on.
            title = n.getTitle();

            // Size before insertion; comparing it afterward tells whether this text was new.
            int oldSize = messagesByKey != null ? messagesByKey.size() : 0;
            if (n.getText() != null) {
                // Text arrives as "sender: message" in group conversations
                if (n.getText().toString().contains(": ") && n.getText().toString().split(": ").length >= 2) {
                    // The whole "sender: message" text is the key, so the same text from two
                    // senders is stored twice. "Bob: hi" gives sender "Bob"
                    // and text "hi". All after the first separator is kept,
                    // so "Bob: at: 5" stores "at: 5". "Bob: " splits into one part and takes the else
                    // branch.
                    if (!messagesByKey.containsKey(n.getText().toString()))
                        messagesByKey.put(n.getText().toString(),
                                new AppRegistry.Message()
                                        .setTimestamp(n.getPostTime())
                                        .setSender(n.getText().toString().split(": ")[0])
                                        .setText(n.getText().toString().split(": ", 2)[1]));
                } else {
                    // Text without a usable separator is stored whole with no sender, keyed by the
                    // text itself.
                    if (!messagesByKey.containsKey(n.getText()))
                        messagesByKey.put(n.getText(), new AppRegistry.Message()
                                .setTimestamp(n.getPostTime()).setText(n.getText()));
                }

                // An already stored text is not re-added: with 3 stored, repeating "Bob: hi" keeps
                // the size at 3 and sets the flag false, while a new line makes it 4 and true.
                hasNewMessages = oldSize != messagesByKey.size();
            }
        }

        @Override
        public void reply(Context context, CharSequence message) {
            // The key is the "you" string followed by the reply, so sending the same reply twice
            // replaces the first entry rather than adding one; the entry is outgoing and stamped
            // with the current time.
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
            // Counts each stored message whose read flag is unset; three stored with one marked
            // read gives 2.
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
            // Copies the values into a new list so sorting leaves the map untouched.
            List<AppRegistry.Message> messages = new ArrayList<>();

            for (AppRegistry.Message message : messagesByKey.values())
                messages.add(message);

            // HashMap iteration has no defined order, so messages are sorted oldest first.
            // Comparing with < and > gives -1, 0 or 1; timestamps 100 and 200 give -1.
            Collections.sort(messages, new Comparator<AppRegistry.Message>() {
                @Override
                public int compare(AppRegistry.Message message1, AppRegistry.Message message2) {
                    return message1.getTimestamp() < message2.getTimestamp() ? -1
                            : message1.getTimestamp() > message2.getTimestamp() ? 1 : 0;
                }
            });

            return messages;
        }

        @Override
        public void markAllRead() {
            for (AppRegistry.Message message : messagesByKey.values()) {
                message.setRead(true);
            }
        }
    }

    public static class GroupMeActions implements AppRegistry.MessageNotifier {

        @Override
        public void post(Context context, NotificationInfo notificationInfo) {
            // With global grouping on, all notifications of this package share the id from the
            // package name's hash; otherwise each uses the hash of its identifier.
            long id = new BasePreferences.GlobalSettings(context)
                    .isGrouping() ? "com.groupme.android".hashCode() : notificationInfo.getIdentifier().hashCode();
            FlyperService.requestPost(context, FlyperService.class, id, notificationInfo);
        }

        @Override
        public void cancel(Context context, NotificationInfo notificationInfo) {
            // Recomputes the id with the same rule as post, so the removal targets the slot that
            // post filled.
            long id = new BasePreferences.GlobalSettings(context)
                    .isGrouping() ? "com.groupme.android".hashCode() : notificationInfo.getIdentifier().hashCode();
            FlyperService.requestRemove(context, FlyperService.class, id);
        }

        @Override
        public void deliver(Context context, NotificationInfo notificationInfo) {
            // Delivery cancels by package name through NotificationService.
            NotificationService.cancelPackage(context, notificationInfo.getPackageName());
        }
    }
}
