/*
 * Describes how Slack notifications are handled, through a profile whose getters each return a
 * fresh nested part. MessageState keeps messages in an insertion-ordered map keyed by their text,
 * so a repeated notification text adds nothing. Each update parses the notification text as
 * "sender: text" when it can and takes the conversation, not the notification title, as the head
 * title. TitleFormatter removes a parenthesized unread count from the title so that keys stay the
 * same as the count changes. Dispatcher and SlackSettings follow the same id and settings rules as
 * the Skype profile, with their own avatar color argument and delivery call.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

public class SlackProfile implements AppRegistry.NotificationApp {

    // Parenthesized digits in a title, such as "(2)".
    public static final Pattern COUNT_PATTERN = Pattern.compile("\\([0-9^\\)]+\\)");

    @Override
    public String getPackageName() {
        // The package literal, with its capital letter, is repeated in AppInfo, Dispatcher and
        // SlackSettings, so all of them must change together.
        return "com.Slack";
    }

    @Override
    public AppRegistry.AppInfo getInfo() {
        return new AppInfo();
    }

    @Override
    public AppRegistry.AppBehavior getBehavior() {
        return new SlackSettings();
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
            return AppResources.getLabel(context, AppResources.getAppInfo(context, "com.Slack"));
        }

        @Override
        public boolean isDefault() {
            return false;
        }

        @Override
        public String getSummary(Context context) {
            // The summary comes from a localized string resource.
            return context.getString(R.string.notiflys_slack);
        }

        @Override
        public boolean isHidden() {
            return false;
        }

        @Override
        public Drawable getIcon(Context context) {
            return AppResources.getIcon(context, AppResources.getAppInfo(context, "com.Slack"));
        }

    }

    public static class MessageState implements AppRegistry.MessageHandler {

        /**
         * Only update sets this flag, so a reply never marks the state as changed.
         */
        private boolean changed;
        private Bitmap icon;
        private CharSequence title;
        /**
         * The map is keyed by the plain text, or by the sender joined with the text, and its
         * insertion order is the order getMessages returns.
         */
        private LinkedHashMap<CharSequence, Message> messages = new LinkedHashMap<>();

        @Override
        public void update(Context context, NotificationInfo notification) {
            // The icon is decoded on every update with no empty check, so a notification without
            // icon data replaces the previous bitmap.
            icon = BitmapUtils.decode(notification.getNotificationIcon());
            // The head title is the conversation name rather than the notification title, so the
            // title's count prefix never reaches the display.
            title = notification.getConversation();
            // The map is set at declaration and never reassigned, so the size is always what gets
            // read.
            int previous = messages != null ? messages.size() : 0;
            // Texts carrying a sender look like "sender: text"; duplicates are skipped by key.
            if (notification.getText() != null) {
                // Text without ": " is stored whole and keyed by itself. "Ann: see: this" keeps
                // "see: this" as text.
                if (!notification.getText().toString().contains(": ") || notification.getText().toString().split(": ").length < 2) {
                    // A text seen before is skipped, so the map keeps the first message and its
                    // timestamp.
                    if (!messages.containsKey(notification.getText())) {
                        messages.put(notification.getText(), new Message()
                                .setTimestamp(notification.getPostTime())
                                .setText(notification.getText()));
                    }
                } else {
                    // The key joins sender and text with no separator. Example: "Ann: hi" gives
                    // key "Annhi" with sender "Ann" and text "hi", and "Ann: see: this" gives key
                    // "Annsee: this".
                    if (!messages.containsKey(notification.getText().toString().split(": ")[0] + notification.getText().toString().split(": ", 2)[1])) {
                        messages.put(notification.getText().toString().split(": ")[0] + notification.getText().toString().split(": ", 2)[1], new Message()
                                .setTimestamp(notification.getPostTime())
                                .setSender(notification.getText().toString().split(": ")[0])
                                .setText(notification.getText().toString().split(": ", 2)[1]));
                    }
                }
            }
            // The flag is true only when update added a new key. A text whose key already exists,
            // or a null text, gives false.
            changed = previous != messages.size();
        }

        @Override
        public void reply(Context context, CharSequence message) {
            // Replies are keyed by the localized "you" string plus the text. Sending the same
            // reply twice replaces the earlier value in place, because LinkedHashMap keeps the
            // original position for an existing key, so the count does not grow.
            messages.put(context.getString(R.string.you) + message, new Message()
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
            int unread = 0;
            // Each message whose read flag is unset counts once.
            for (Message message : messages.values()) {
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
            // The values are copied into a new list in map order, so changes to the list leave the
            // map alone. The Message objects themselves are the same instances.
            ArrayList<Message> messages = new ArrayList<>();
            for (Message message : this.messages.values()) {
                messages.add(message);
            }
            return messages;
        }

        @Override
        public void markAllRead() {
            // Only the current messages are marked read. Messages added by later updates start out
            // counted as unread.
            for (Message message : messages.values()) {
                message.setRead(true);
            }
        }

    }

    public static class Dispatcher implements AppRegistry.MessageNotifier {

        @Override
        public void post(Context context, NotificationInfo notification) {
            // With grouping on, every Slack head shares the package-name hash. Otherwise the
            // identifier's hash is used. cancel repeats the same choice, so both calls agree as
            // long as the setting does not change in between.
            long id = new BasePreferences.GlobalSettings(context).isGrouping() ?
                    "com.Slack".hashCode() : notification.getIdentifier().hashCode();
            FlyperService.requestPost(context, FlyperService.class, id, notification);
        }

        @Override
        public void cancel(Context context, NotificationInfo notification) {
            long id = new BasePreferences.GlobalSettings(context).isGrouping() ?
                    "com.Slack".hashCode() : notification.getIdentifier().hashCode();
            FlyperService.requestRemove(context, FlyperService.class, id);
        }

        @Override
        public void deliver(Context context, NotificationInfo notification) {
            // Delivery goes through cancelNotifly with the notification, as in NotiflyProfile,
            // rather than cancelling the whole package.
            NotificationService.cancelNotifly(context, notification);
        }

    }

    public static class SlackSettings implements AppRegistry.AppBehavior {

        @Override
        public boolean isCancel(Context context) {
            // Cancel, bind and disable flags all come from the per-app settings stored under the
            // package name.
            return getSettings(context).isCancel();
        }

        @Override
        public boolean shouldIgnore(Context context, NotificationInfo notification) {
            // Notifications without a wear reply, or from a blocked conversation, are ignored. The
            // block check uses the same conversation that update shows as the title.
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
            // Slack heads are always auto-closable and groupable.
            return true;
        }

        @Override
        public boolean isGroupable(Context context) {
            return true;
        }

        @Override
        public AppIcon buildAvatar(Context context) {
            // The stored coloring is read with 3 passed in, which differs from the Skype profile's
            // 7.
            return AppIcon.create(context, getSettings(context).getColoring(3));
        }

        @Override
        public BasePreferences.AppSettings getSettings(Context context) {
            return new BasePreferences.AppSettings(context, "com.Slack");
        }

    }

    public static class TitleFormatter implements AppRegistry.NotificationKeys {

        @Override
        public String getKey(NotificationInfo notification) {
            // The first match of COUNT_PATTERN is removed and the rest trimmed. So "(2) general"
            // and "(3) general" both key to "com.Slack.general", and the key stays stable as the
            // count changes. A null title gives a null key.
            String key;
            if (notification.getTitle() == null) {
                key = null;
            } else if (COUNT_PATTERN.matcher(notification.getTitle()).find()) {
                // replaceFirst takes the pattern's source text and removes only the first count.
                // Example: "(2) a (3)" becomes " a (3)", and trimming gives the key "com.Slack.a
                // (3)".
                String title = notification.getTitle().toString().replaceFirst(COUNT_PATTERN.pattern(), "");
                key = title == null ? notification.getTitle().toString()
                        : notification.getPackageName() + "." + title.trim();
            } else {
                // A title with no count keeps its full text after the package prefix.
                key = notification.getTitle() != null
                        ? notification.getPackageName() + "." + notification.getTitle().toString()
                        : notification.getPackageName();
            }
            return key;
        }

        @Override
        public String getSubKey(NotificationInfo notification) {
            // The subkey strips the count the same way as getKey but adds no package prefix.
            // Example: "(4) general" gives "general", and a null title gives null.
            String subKey = null;
            if (notification.getTitle() != null) {
                if (COUNT_PATTERN.matcher(notification.getTitle()).find()) {
                    String title = notification.getTitle().toString().replaceFirst(COUNT_PATTERN.pattern(), "");
                    subKey = title == null ? notification.getTitle().toString() : title.trim();
                } else if (notification.getTitle() != null) {
                    subKey = notification.getTitle().toString();
                }
            }
            return subKey;
        }

    }

}
