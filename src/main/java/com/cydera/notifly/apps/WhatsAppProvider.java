/*
 * Turns WhatsApp notifications into conversation windows, with parsing and ignore rules that
 * change at API 20. Titles keys a conversation by the group name after " @ " in the title, or by
 * the whole title. Messages pulls the sender and text from the title and text, or below API 20
 * from each text line, and drops repeats by keying on sender plus text. Actions posts to
 * FlyperService under an id chosen by the grouping setting and removes windows by package.
 * WhatsAppSettings uses AppInfo.isHidden as its API-level switch when deciding which notifications
 * to ignore.
 */
package com.cydera.notifly.apps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;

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

/**
 * Each getter returns a new helper, so message state lives only in the MessageHandler instance the
 * caller keeps.
 */
public class WhatsAppProvider implements AppRegistry.NotificationApp {

    @Override
    public String getPackageName() {
        return "com.whatsapp";
    }

    @Override
    public AppRegistry.AppInfo getInfo() {
        return new WhatsAppProvider.AppInfo();
    }

    @Override
    public AppRegistry.AppBehavior getBehavior() {
        return new WhatsAppProvider.WhatsAppSettings();

    }

    @Override
    public AppRegistry.MessageHandler getHandler() {
        return new WhatsAppProvider.Messages();
    }

    @Override
    public AppRegistry.MessageNotifier getNotifier() {
        return new WhatsAppProvider.Actions();
    }

    @Override
    public AppRegistry.NotificationKeys getKeys() {
        return new WhatsAppProvider.Titles();
    }

    /**
     * post picks the window id, cancel removes every window of the package, and deliver cancels
     * the package's notifications through the listener service.
     */
    public static class Actions implements AppRegistry.MessageNotifier {

        @Override
        public void post(Context context, NotificationInfo info) {
            long id;

            GlobalSettings settings = new GlobalSettings(context);
            // Without grouping the id is the identifier hash, one window per chat. With
            // grouping, the package-name hash puts every chat into one window.
            if (!settings.isGrouping()) {
                id = info.getIdentifier().hashCode();
            } else {
                id = "com.whatsapp".hashCode();
            }

            FlyperService.requestPost(context, FlyperService.class, id, info);
        }

        @Override
        public void cancel(Context context, NotificationInfo info) {

            // Removal is by package, so with grouping off, all of this app's chat windows close
            // together.
            FlyperService.requestRemovePackage(context, FlyperService.class, info.getPackageName());
        }

        @Override
        public void deliver(Context context, NotificationInfo info) {

            NotificationService.cancelPackage(context, info.getPackageName());
        }
    }

    /**
     * Collects one chat's messages in insertion order across updates. changed reports whether the
     * latest update added at least one message.
     */
    public static class Messages implements AppRegistry.MessageHandler {

        private Bitmap avatar;
        private CharSequence title;

        private boolean changed;

        /**
         * Keys are sender and text joined as strings, and a null sender is written as "null":
         * "Ann" with "hi" keys as "Annhi".
         */
        private LinkedHashMap<CharSequence, AppRegistry.Message> messages;

        public Messages() {

            messages = new LinkedHashMap<>();
        }

        @Override
        public void update(Context context, NotificationInfo info) {
            // A missing or empty icon string keeps the previous avatar.
            avatar = (info.getNotificationIcon() != null && info.getNotificationIcon().length() != 0 ? BitmapUtils.decode(info.getNotificationIcon()) : avatar);
            // The conversation is stored only when the notification has a title; otherwise the
            // earlier title is kept.
            title = (info.getTitle() != null ? info.getConversation() : title);

            // This is the size before parsing, compared at the end to decide changed.
            int count = messages.size();
            if (info.getTitle() != null) {
                // Group titles read "sender @ group", other lines may read "sender: text"
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    // Without text nothing is added, so changed is false.
                    if (info.getText() == null) {
                        this.changed = false;
                        return;
                    }

                    // The sender comes first from the title's " @ " form, so in a group the title
                    // wins even when the text also holds ": ". Otherwise it is the part of the
                    // text before the first ": ", and otherwise null. For example, "Ann @ Team"
                    // gives "Ann".
                    String sender;
                    CharSequence message;

                    if (info.getTitle().toString().contains(" @ ")) sender = info.getTitle().toString().split(" @ ")[0];
                    else if (info.getText().toString().contains(": ")) sender = info.getText().toString().split(": ")[0];
                    else sender = null;

                    // split drops trailing empty pieces, so "A: " has length 1 and the whole text
                    // is kept. All after the first ": " is taken: "A:
                    // b: c" gives "b: c".
                    if (info.getText().toString().contains(": ") && info.getText().toString().split(": ").length >= 2)
                        message = info.getText().toString().split(": ", 2)[1];
                    else message = info.getText();

                    // The same sender and text seen before is not added again, which keeps
                    // reposted notifications from duplicating messages.
                    if (!messages.containsKey(sender + "" + message)) {
                        messages.put(sender + "" + message,
                                new AppRegistry.Message()
                                        .setTimestamp(info.getPostTime())
                                        .setSender(sender)
                                        .setText(message));
                    }
                } else {
                    // Below API 20 a notification may carry several lines. Without them, title and
                    // text are parsed as in the branch above. Without either, nothing is added.
                    if (info.getTextLines() == null && info.getText() != null) {
                        // This runs only when the notification carries a single text and no lines.
                        // It parses that text exactly as the API 20 and later branch does.
                        String sender;
                        CharSequence message;

                        if (info.getTitle().toString().contains(" @ ")) sender = info.getTitle().toString().split(" @ ")[0];
                        else if (info.getText().toString().contains(": ")) sender = info.getText().toString().split(": ")[0];
                        else sender = null;

                        if (info.getText().toString().contains(": ") && info.getText().toString().split(": ").length >= 2)
                            message = info.getText().toString().split(": ", 2)[1];
                        else message = info.getText();

                        if (!messages.containsKey(sender + "" + message)) {
                            messages.put(sender + "" + message,
                                    new AppRegistry.Message()
                                            .setTimestamp(info.getPostTime())
                                            .setSender(sender)
                                            .setText(message));
                        }
                    } else if (info.getTextLines() != null) {
                        // Each line is parsed on its own as "sender: text", without looking at the
                        // title's " @ " form. Null lines are skipped and the loop goes on. "Ann:
                        // hi" gives sender "Ann" and text "hi", while "hi" gives a null sender and
                        // text "hi".
                        for (CharSequence msg : info.getTextLines()) {
                            if (msg != null) {
                                // Only the part before the first ": " is taken, so "Ann: b: c"
                                // still gives sender "Ann".
                                String sender = msg.toString().contains(": ") ? msg.toString().split(": ")[0] : null;
                                final CharSequence message = msg.toString().contains(": ") && msg.toString().split(": ").length >= 2 ? msg.toString().split(": ", 2)[1] : msg;

                                if (!messages.containsKey(sender + "" + message)) {
                                    messages.put(sender + "" + message,
                                            new AppRegistry.Message()
                                                    .setTimestamp(info.getPostTime())
                                                    .setSender(sender)
                                                    .setText(message));
                                }
                            }
                        }
                    }
                }
            }

            // This is reached on both API branches except for the early return, so a notification
            // that adds nothing sets changed to false.
            this.changed = (count != messages.size());
        }

        @Override
        public void reply(Context context, CharSequence reply) {
            // The reply is stored as an outgoing message under the "you" string plus the reply
            // text. An equal earlier reply is replaced in place, and changed is not updated here.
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
            // Counts the messages whose read flag is not set. Within this class, only markAllRead
            // sets it.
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
            // Returns a new list in insertion order that holds the same Message objects as the
            // map.
            ArrayList<AppRegistry.Message> list = new ArrayList<>();
            for (AppRegistry.Message message : messages.values()) {
                list.add(message);
            }

            return list;
        }

        @Override
        public void markAllRead() {
            for (AppRegistry.Message m : messages.values()) {
                m.setRead(true);
            }
        }
    }

    /**
     * A group chat is keyed by the part after " @ ": "Ann @ Team" gives key "com.whatsapp.Team"
     * and sub-key "Team". Because split drops trailing empty pieces, "Ann @ " has length 1 and the
     * whole title is used, while "A @ B @ C" uses only "B".
     */
    public static class Titles implements AppRegistry.NotificationKeys {

        @Override
        public String getKey(NotificationInfo info) {
            if (info.getTitle() != null) {
                return (info.getTitle().toString().contains(" @ ") && info.getTitle().toString().split(" @ ").length >= 2 ? info.getPackageName() + "." + info.getTitle().toString().split(" @ ")[1] : info.getPackageName() + "." + info.getTitle().toString());
            }

            return info.getPackageName();
        }

        @Override
        public String getSubKey(NotificationInfo info) {
            // Unlike getKey, a null title gives a null sub-key rather than the package name.
            return (info.getTitle() != null ? (info.getTitle().toString().contains(" @ ") && info.getTitle().toString().split(" @ ").length >= 2 ? info.getTitle().toString().split(" @ ")[1] : info.getTitle().toString()) : null);
        }
    }

    /**
     * Only shouldIgnore depends on the API level. The other flags come from this package's
     * AppSettings or are fixed to true.
     */
    public static class WhatsAppSettings implements AppRegistry.AppBehavior {

        @Override
        public boolean isCancel(Context context) {
            return getSettings(context).isCancel();
        }

        @Override
        public boolean shouldIgnore(Context context, NotificationInfo info) {
            // Reached below API 20, where isHidden() is true. && binds tighter than ||: a blocked
            // conversation is always ignored; otherwise the notification must have no wear reply
            // and either have no lines or carry the identifier "com.whatsapp.WhatsApp".
            if (new AppInfo().isHidden()) {
                // Worked case below API 20: a conversation that is not blocked, with no wear
                // reply, lines present and an identifier other than "com.whatsapp.WhatsApp", gives
                // false || (true && (false || false)), so it is not ignored.
                return (info.getApp().getBehavior().getSettings(context).isBlocked(info.getConversation()) ||
                        !info.hasWearReply()
                                && (info.getTextLines() == null
                                || info.getIdentifier().equals("com.whatsapp.WhatsApp")));
            } else {
                // From API 20 on, ignored without a wear reply, or when the conversation is
                // blocked.
                return (!info.hasWearReply()
                        || info.getApp().getBehavior().getSettings(context).isBlocked(info.getConversation()));
            }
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
            return true;
        }

        @Override
        public AppSettings getSettings(Context context) {
            // A new AppSettings is built for the package name on each call, and every
            // settings-backed flag above goes through it.
            return new AppSettings(context, "com.whatsapp");
        }

        @Override
        public AppIcon buildAvatar(Context context) {
            return AppIcon.create(context, this.getSettings(context).getColoring(10));
        }
    }

    public static class AppInfo implements AppRegistry.AppInfo {

        @Override
        public String getLabel(Context context) {
            return AppResources.getLabel(context, AppResources.getAppInfo(context, "com.whatsapp"));
        }

        @Override
        public boolean isDefault() {
            return false;
        }

        @Override
        public String getSummary(Context context) {
            return context.getString(R.string.notiflys_whatsapp);
        }

        @Override
        public boolean isHidden() {
            // True below API 20. WhatsAppSettings.shouldIgnore uses the same value to choose its
            // older rule.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH;
        }

        @Override
        public Drawable getIcon(Context context) {
            return AppResources.getIcon(context, AppResources.getAppInfo(context, "com.whatsapp"));
        }

    }

}
