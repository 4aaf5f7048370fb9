/*
 * Turns VK notifications into conversation windows shown by the floating-window service. The
 * provider returns a new helper object on each getter call. Titles derives a conversation key from
 * the text in parentheses in the notification title. Messages collects parsed messages inside one
 * handler instance and drops repeats by keying them on sender plus text. Actions picks a window id
 * from the grouping setting and sends it to FlyperService. VkSettings reads this package's
 * AppSettings to decide whether a notification is ignored, and reports the per-app flags.
 */
package com.cydera.notifly.apps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.cydera.notifly.R;
import com.cydera.notifly.util.AppResources;
import com.cydera.notifly.util.BitmapUtils;
import com.cydera.notifly.flyper.service.FlyperService;
import com.cydera.notifly.model.NotificationInfo;
import com.cydera.notifly.service.NotificationService;
import com.cydera.notifly.settings.BasePreferences.AppSettings;
import com.cydera.notifly.settings.BasePreferences.GlobalSettings;
import com.cydera.ui.icon.AppIcon;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each getter builds a new helper, so messages gathered by a MessageHandler live only in the
 * instance the caller keeps, and the helpers share no state with each other.
 */
public class VkProvider implements AppRegistry.NotificationApp {

    // Matches the part of the title written in parentheses
    public static final Pattern GROUP_PATTERN = Pattern.compile("\\((.*?)\\)");

    @Override
    public String getPackageName() {
        return "com.vkontakte.android";
    }

    @Override
    public AppRegistry.AppInfo getInfo() {
        return new VkProvider.AppInfo();
    }

    @Override
    public AppRegistry.AppBehavior getBehavior() {
        return new VkProvider.VkSettings();
    }

    @Override
    public AppRegistry.MessageHandler getHandler() {
        return new VkProvider.Messages();
    }

    @Override
    public AppRegistry.MessageNotifier getNotifier() {
        return new VkProvider.Actions();
    }

    @Override
    public AppRegistry.NotificationKeys getKeys() {
        return new VkProvider.Titles();
    }

    /**
     * Links notification events to the window service and the listener service. post shows a
     * window under a computed id, cancel removes windows by package, and deliver cancels the
     * package's notifications.
     */
    public static class Actions implements AppRegistry.MessageNotifier {

        @Override
        public void post(Context context, NotificationInfo info) {
            long id;

            GlobalSettings settings = new GlobalSettings(context);
            // With grouping off, each conversation gets its own window id from the identifier's
            // hash. With grouping on, every notification of the package shares
            // the package-name hash and lands in one window.
            if (!settings.isGrouping()) {
                id = info.getIdentifier().hashCode();
            } else {
                id = "com.vkontakte.android".hashCode();
            }

            FlyperService.requestPost(context, FlyperService.class, id, info);
        }

        @Override
        public void cancel(Context context, NotificationInfo info) {
            // Removal goes by package rather than by window id, so with grouping off every
            // conversation window of this app is removed at once.
            FlyperService.requestRemovePackage(context, FlyperService.class, info.getPackageName());
        }

        @Override
        public void deliver(Context context, NotificationInfo info) {
            NotificationService.cancelPackage(context, info.getPackageName());
        }

    }

    /**
     * Collects one conversation's messages across calls to update, keeping them in insertion
     * order. The changed flag tells the caller whether the latest update added anything.
     */
    public static class Messages implements AppRegistry.MessageHandler {

        private Bitmap avatar;
        private CharSequence title;

        private boolean changed;

        /**
         * Keys are sender and text joined as strings, and a null sender becomes the text "null":
         * "Ann" with "hi" keys as "Annhi", and an unknown sender with "hi" keys as "nullhi".
         */
        private LinkedHashMap<CharSequence, AppRegistry.Message> messages;

        public Messages() {
            messages = new LinkedHashMap<>();
        }

        @Override
        public void update(Context context, NotificationInfo info) {
            // A missing or empty icon string keeps the previous avatar, so an update without an
            // icon does not blank the window.
            avatar = (info.getNotificationIcon() != null && info.getNotificationIcon().length() != 0 ? BitmapUtils.decode(info.getNotificationIcon()) : avatar);
            // The title is tested for null, but the conversation is what gets stored. When there
            // is no title, the last stored value stays.
            title = (info.getTitle() != null ? info.getConversation() : title);

            // This is the size before the update. It is compared with the size at the end to set
            // changed.
            int count = messages.size();
            if (info.getTitle() != null
                    && info.getText() != null) {

                Matcher matcher = GROUP_PATTERN.matcher(info.getTitle());

                CharSequence sender = null;

                // The sender precedes the parenthesized part of the title
                if (matcher.find() && matcher.start() > 0) {
                    // The cut ends one character before "(", dropping the separating space:
                    // "Sender (Group)" gives "Sender". Without parentheses, or with the title
                    // starting at "(", the sender stays null.
                    sender = info.getTitle().subSequence(0, matcher.start() - 1);
                }

                final CharSequence message = info.getText();

                // A sender and text pair that was already seen is skipped, so reposting the same
                // notification adds nothing and changed stays false.
                if (!messages.containsKey(sender + "" + message)) {
                    messages.put(sender + "" + message,
                            new AppRegistry.Message()
                                    .setTimestamp(info.getPostTime())
                                    .setSender(sender)
                                    .setText(message));
                }
            }

            // This is reassigned on every update, so isChanged reflects only the latest call. An
            // update with a null title or text leaves the size unchanged and sets changed to
            // false.
            this.changed = (count != messages.size());

        }

        @Override
        public void reply(Context context, CharSequence reply) {
            // The reply is stored as an outgoing message keyed by the "you" string plus the reply
            // text. An equal key is replaced in place rather than added again, and changed is not
            // updated here.
            messages.put(context.getString(R.string.you) + reply,
                    new AppRegistry.Message()
                            .setOutgoing(true)
                            .setTimestamp(System.currentTimeMillis())
                            .setSender(context.getString(R.string.you))
                            .setText(reply));
        }

        @Override
        public boolean canReply() {
            return true;
        }

        @Override
        public boolean isChanged() {
            return this.changed;
        }

        @Override
        public int getUnreadCount() {
            // Counts the messages not marked read. Within this class, markAllRead is the only
            // place that sets the flag.
            int unread = 0;
            for (AppRegistry.Message message : messages.values()) {
                unread = !message.isRead() ? unread + 1 : unread;
            }

            return unread;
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
            // Returns a new list in insertion order, so callers cannot change the map through it,
            // though the Message objects themselves are the same ones.
            ArrayList<AppRegistry.Message> list = new ArrayList<>();
            for (AppRegistry.Message message : messages.values()) {
                list.add(message);
            }

            return list;
        }

        @Override
        public void markAllRead() {
            for (AppRegistry.Message message : messages.values()) {
                message.setRead(true);
            }
        }

    }

    /**
     * Keys a conversation by the first parenthesized part of the title: "Ann (Friends)" gives key
     * "com.vkontakte.android.Friends" and sub-key "Friends". A title without parentheses is used
     * whole, and a null title gives the package name for both.
     */
    public static class Titles implements AppRegistry.NotificationKeys {

        @Override
        public String getKey(NotificationInfo info) {
            String key;

            if (info.getTitle() == null) {
                key = info.getPackageName();
            } else {
                Matcher matcher = GROUP_PATTERN.matcher(info.getTitle());

                if (matcher.find()) {
                    key = info.getPackageName() + "." + matcher.group(1);
                } else {
                    key = info.getPackageName() + "." + info.getTitle();
                }
            }

            return key;
        }

        @Override
        public String getSubKey(NotificationInfo info) {
            String key;

            if (info.getTitle() == null) {
                key = info.getPackageName();
            } else {
                Matcher matcher = GROUP_PATTERN.matcher(info.getTitle());

                if (matcher.find()) {
                    key = matcher.group(1);
                } else {
                    key = info.getTitle().toString();
                }
            }

            return key;
        }

    }

    public static class VkSettings implements AppRegistry.AppBehavior {

        @Override
        public boolean isCancel(Context context) {
            // Each settings query builds a new AppSettings for this package name and reads one
            // flag from it.
            return getSettings(context).isCancel();
        }

        @Override
        public boolean shouldIgnore(Context context, NotificationInfo info) {
            // Ignored without a wear reply, or when the conversation is blocked in the settings of
            // the app the notification carries.
            return (!info.hasWearReply()
                    || info.getApp().getBehavior().getSettings(context).isBlocked(info.getConversation()));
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
            // Auto-close and grouping are fixed to true for this app instead of being read from
            // settings.
            return true;
        }

        @Override
        public boolean isGroupable(Context context) {
            return true;
        }

        @Override
        public AppSettings getSettings(Context context) {
            return new AppSettings(context, "com.vkontakte.android");
        }

        @Override
        public AppIcon buildAvatar(Context context) {
            return AppIcon.create(context, this.getSettings(context).getColoring(5));
        }

    }

    /**
     * The label and icon come from the installed package's info, and the summary is a fixed string
     * resource.
     */
    public static class AppInfo implements AppRegistry.AppInfo {

        @Override
        public String getLabel(Context context) {
            return AppResources.getLabel(context, AppResources.getAppInfo(context, "com.vkontakte.android"));
        }

        @Override
        public boolean isDefault() {
            return false;
        }

        @Override
        public String getSummary(Context context) {
            return context.getString(R.string.notiflys_vk);
        }

        @Override
        public boolean isHidden() {
            // The app is always listed, unlike the WhatsApp provider, which reports hidden below
            // API 20.
            return false;
        }

        @Override
        public Drawable getIcon(Context context) {
            return AppResources.getIcon(context, AppResources.getAppInfo(context, "com.vkontakte.android"));
        }

    }

}
