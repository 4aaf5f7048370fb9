/*
 * Turns notifications from the package "org.telegram.plus" into the registry's parts, with
 * behavior split at Android API 20 (KITKAT_WATCH). Below that level the package is hidden, a
 * looser ignore rule applies, and the handler reads the notification's text lines. From that level
 * up, the handler splits the plain text into lines itself. Lines of the form "sender: text" become
 * messages with a sender, and each distinct sender and text pair is stored once, in arrival order.
 * Keys and titles drop parenthesized parts, so titles that differ only inside parentheses map to
 * the same conversation.
 */
package com.cydera.notifly.apps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.cydera.notifly.R;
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

public class TelegramPlusProvider implements AppRegistry.NotificationApp {

    @Override
    public String getPackageName() {
        return "org.telegram.plus";
    }

    @Override
    public AppRegistry.AppInfo getInfo() {
        return new TelegramPlusInfo();
    }

    @Override
    public AppRegistry.AppBehavior getBehavior() {
        return new TelegramPlusAvailability();
    }

    @Override
    public AppRegistry.MessageHandler getHandler() {
        return new TelegramPlusMessages();
    }

    @Override
    public AppRegistry.MessageNotifier getNotifier() {
        return new TelegramPlusActions();
    }

    @Override
    public AppRegistry.NotificationKeys getKeys() {
        return new TelegramPlusTags();
    }

    public static class TelegramPlusInfo implements AppRegistry.AppInfo {

        @Override
        public String getLabel(final Context context) {
            return AppResources.getLabel(context, AppResources.getAppInfo(context, "org.telegram.plus"));
        }

        @Override
        public Drawable getIcon(final Context context) {
            return AppResources.getIcon(context, AppResources.getAppInfo(context, "org.telegram.plus"));
        }

        @Override
        public String getSummary(final Context context) {
            return context.getString(R.string.notiflys_plus);
        }

        @Override
        public boolean isHidden() {
            // True below API 20; shouldIgnore reuses this as its API-level test.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH;
        }

        @Override
        public boolean isDefault() {
            return false;
        }
    }

    public static class TelegramPlusAvailability implements AppRegistry.AppBehavior {

        @Override
        public BasePreferences.AppSettings getSettings(final Context context) {
            // A new settings object bound to this package is built on every call, and the behavior
            // methods below read through it.
            return new BasePreferences.AppSettings(context, "org.telegram.plus");
        }

        @Override
        public AppIcon buildAvatar(final Context context) {
            return AppIcon.create(context, getSettings(context).getColoring(9));
        }

        @Override
        public boolean isCancel(final Context context) {
            return getSettings(context).isCancel();
        }

        /**
         * A throwaway TelegramPlusInfo is built only to run the API-level check in isHidden.
         */
        @Override
        public boolean shouldIgnore(final Context context, final NotificationInfo info) {
            // With limited support, a blocked conversation is always ignored. Otherwise the
            // notification is ignored only if it has no wear reply and either has no text lines or
            // has the group key "org.telegram.plus.Telegram". With full support, the usual rule
            // applies: no wear reply, or a blocked conversation.
            return new TelegramPlusInfo().isHidden() ? info.getApp().getBehavior().getSettings(context).isBlocked(info.getConversation()) || !info.hasWearReply() && (info.getTextLines() == null || info.getIdentifier().equals("org.telegram.plus.Telegram")) : !info.hasWearReply() || info.getApp().getBehavior().getSettings(context).isBlocked(info.getConversation());
        }

        @Override
        public boolean isBinded(final Context context) {
            return getSettings(context).isBinded();
        }

        @Override
        public boolean isDisabled(final Context context) {
            return getSettings(context).isDisabled();
        }

        @Override
        public boolean isAutoClosable(final Context context) {
            return true;
        }

        @Override
        public boolean isGroupable(final Context context) {
            return true;
        }
    }

    public static class TelegramPlusTags implements AppRegistry.NotificationKeys {

        @Override
        public String getKey(NotificationInfo info) {
            // Each shortest parenthesized group is removed and the result trimmed, so "Ann (3)"
            // and "Ann (5)" both give the package name plus ".Ann". A null title gives the package
            // name alone.
            return info.getTitle() != null ? info.getPackageName() + "." + info.getTitle().toString().replaceAll("\\(.*?\\)", "").trim() : info.getPackageName();
        }

        @Override
        public String getSubKey(NotificationInfo info) {
            // The same cleaning as getKey, without the package prefix; null for a null title.
            return info.getTitle() != null ? info.getTitle().toString().replaceAll("\\(.*?\\)", "").trim() : null;
        }
    }

    /**
     * Accumulates a conversation of sender and text pairs; entries are only ever added.
     */
    public static class TelegramPlusMessages implements AppRegistry.MessageHandler {

        /**
         * True only when the most recent update added at least one entry.
         */
        private boolean changed;
        private CharSequence title;
        private Bitmap avatar;
        /**
         * Keyed by sender and text joined together, or by the raw line when no sender is found.
         * Insertion order gives arrival order.
         */
        private LinkedHashMap<CharSequence, AppRegistry.Message> entries = new LinkedHashMap<>();

        @Override
        public void update(final Context context, final NotificationInfo info) {
            // A null or empty icon string keeps the previous bitmap.
            this.avatar = (info.getNotificationIcon() == null || info.getNotificationIcon().length() == 0) ? avatar : BitmapUtils.decode(info.getNotificationIcon());
            // Drop parenthesized parts such as message counters from the title
            this.title = info.getTitle() != null ? info.getTitle().toString().replaceAll("\\(.*?\\)", "").trim() : null;
            // The entry count before this update, compared at the end to set changed.
            int lastSize = entries != null ? entries.size() : 0;
            // From API 20 up, the plain text is parsed and must be non-null here, since toString
            // is called on it. Replacing "\n\n" with "\n" makes blank-line gaps split like single
            // breaks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                // Lines are "sender: text"; each distinct line becomes one message
                CharSequence body = info.getText().toString().replace("\n\n", "\n");
                // All text after the first ": " is kept, so "Bob: a: b" stores
                // "a: b". "Bob: hi" is stored under the key "Bobhi".
                if (body.toString().contains("\n")) {
                    for (String line : body.toString().split("\n")) {
                        // A line such as "Bob: " with nothing after splits into one piece, because
                        // split drops trailing empty strings. That line is stored whole, without a
                        // sender.
                        if (line.contains(": ") && line.split(": ").length >= 2) {
                            if (!entries.containsKey(line.split(": ")[0] + line.split(": ", 2)[1])) {
                                // A sender and text pair already stored is skipped, so a line
                                // repeated in later notifications keeps its first timestamp.
                                entries.put(line.split(": ")[0] + line.split(": ", 2)[1], new AppRegistry.Message().setTimestamp(info.getPostTime()).setSender(line.split(": ")[0]).setText(line.split(": ", 2)[1]));
                            }
                        } else {
                            // A line without a sender is keyed by the whole line.
                            if (!entries.containsKey(line)) {
                                entries.put(line, new AppRegistry.Message().setTimestamp(info.getPostTime()).setText(line));
                            }
                        }
                    }
                } else {
                    // With no line break, the whole text is parsed as a single line by the same
                    // rule.
                    if (body.toString().contains(": ") && body.toString().split(": ").length >= 2) {
                        if (!entries.containsKey(body.toString().split(": ")[0] + body.toString().split(": ", 2)[1])) {
                            entries.put(body.toString().split(": ")[0] + body.toString().split(": ", 2)[1], new AppRegistry.Message().setTimestamp(info.getPostTime()).setSender(body.toString().split(": ")[0]).setText(body.toString().split(": ", 2)[1]));
                        }
                    } else {
                        // The raw text is used here instead of the cleaned body; with no line
                        // break at all, the two have the same content.
                        if (!entries.containsKey(info.getText())) {
                            entries.put(info.getText(), new AppRegistry.Message().setTimestamp(info.getPostTime()).setText(info.getText()));
                        }
                    }
                }
            } else {
                // Below API 20 without text lines, the plain text is parsed once and must be
                // non-null.
                if (info.getTextLines() == null) {
                    String sender = info.getText().toString().contains(": ") ? info.getText().toString().split(": ")[0] : null;
                    // If the split leaves one piece, as in "Bob: ", the whole text becomes the
                    // message while the sender is still "Bob".
                    CharSequence text = info.getText().toString().contains(": ") && info.getText().toString().split(": ").length >= 2 ? info.getText().toString().split(": ", 2)[1] : info.getText();
                    // A null sender joins into the key as "null", so "hello" with no sender is
                    // keyed "nullhello".
                    if (!entries.containsKey(sender + text)) {
                        entries.put(sender + text, new AppRegistry.Message().setTimestamp(info.getPostTime()).setSender(sender).setText(text));
                    }
                } else {
                    // Each non-null text line is parsed the same way; the plain text is not used
                    // in this branch.
                    for (CharSequence msg : info.getTextLines()) {
                        if (msg != null) {
                            String sender = msg.toString().contains(": ") ? msg.toString().split(": ")[0] : null;
                            CharSequence text = msg.toString().contains(": ") && msg.toString().split(": ").length >= 2 ? msg.toString().split(": ", 2)[1] : msg;
                            if (!entries.containsKey(sender + text)) {
                                entries.put(sender + text, new AppRegistry.Message().setTimestamp(info.getPostTime()).setSender(sender).setText(text));
                            }
                        }
                    }
                }
            }
            // For example, 4 entries before and one new pair give 5 after, so changed is true.
            this.changed = lastSize != entries.size();
        }

        @Override
        public void reply(Context context, CharSequence reply) {
            // The reply is keyed by the "you" string plus the reply, apart from incoming entries.
            // Repeating a reply overwrites its entry in place, and changed is not touched.
            entries.put(context.getString(R.string.you) + reply, new AppRegistry.Message()
                    .setOutgoing(true)
                    .setTimestamp(System.currentTimeMillis())
                    .setSender(context.getString(R.string.you))
                    .setText(reply)
            );
        }

        @Override
        public void markAllRead() {
            // Marks every stored entry, replies included.
            for (AppRegistry.Message entry : entries.values()) {
                entry.setRead(true);
            }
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
        public Bitmap getIcon() {
            return avatar;
        }

        @Override
        public CharSequence getTitle() {
            return title;
        }

        @Override
        public List<AppRegistry.Message> getMessages() {
            // Copies the values into a new list; the Message objects themselves are shared with
            // the map.
            List<AppRegistry.Message> entryList = new ArrayList<>();
            for (AppRegistry.Message entry : entries.values()) {
                entryList.add(entry);
            }
            return entryList;
        }

        @Override
        public int getUnreadCount() {
            // Counts entries whose read flag is off.
            int unread = 0;
            for (AppRegistry.Message entry : entries.values()) {
                if (!entry.isRead()) {
                    unread += 1;
                }
            }
            return unread;
        }
    }

    public static class TelegramPlusActions implements AppRegistry.MessageNotifier {

        @Override
        public void post(final Context context, final NotificationInfo info) {
            // One bubble per app when grouping by app is on, else one per conversation
            long id = new BasePreferences.GlobalSettings(context).isGrouping() ? "org.telegram.plus".hashCode() : info.getIdentifier().hashCode();
            FlyperService.requestPost(context, FlyperService.class, id, info);
        }

        @Override
        public void cancel(final Context context, final NotificationInfo info) {
            // Same id as in post, so the removal targets the bubble that was posted.
            long id = new BasePreferences.GlobalSettings(context).isGrouping() ? "org.telegram.plus".hashCode() : info.getIdentifier().hashCode();
            FlyperService.requestRemove(context, FlyperService.class, id);
        }

        @Override
        public void deliver(final Context context, final NotificationInfo info) {
            // Only the package name goes to NotificationService.cancelPackage here, not the
            // notification itself.
            NotificationService.cancelPackage(context, info.getPackageName());
        }
    }
}
