/*
 * Turns Yaata notifications into conversation windows, taking each message from a text line with
 * its clock time removed. Titles keys a conversation by the whole title. Messages strips a time
 * from each line, checking the AM/PM form first, and stores the result keyed by text alone, so
 * repeats collapse regardless of sender. Actions computes the same window id for both post and
 * cancel, so a cancel removes only the window that post created. YaataSettings reads this
 * package's AppSettings for the ignore decision and the per-app flags.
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
import java.util.regex.Pattern;

/**
 * For Yaata.
 */
public class YaataProvider implements AppRegistry.NotificationApp {

    /**
     * The pattern is one or two digits, a colon and two digits, not anchored. It finds a time
     * anywhere in a line, such as "9:05", and also inside longer digit runs: in "123:456" it
     * matches "23:45".
     */
    public final static Pattern TIME_PATTERN = Pattern.compile("[0-9]{1,2}:[0-9]{2}");
    /**
     * This is checked before TIME_PATTERN in update, because the plain pattern would strip only
     * the digits of "hi 12:30 PM" and leave "hi  PM".
     */
    public final static Pattern TIME_AM_PM_PATTERN = Pattern.compile("[0-9]{1,2}:[0-9]{2} (AM|PM)");

    @Override
    public String getPackageName() {
        return "rpkandrodev.yaata";
    }

    @Override
    public AppRegistry.AppInfo getInfo() {
        return new YaataProvider.AppInfo();
    }

    @Override
    public AppRegistry.AppBehavior getBehavior() {
        return new YaataProvider.YaataSettings();
    }

    @Override
    public AppRegistry.MessageHandler getHandler() {
        return new YaataProvider.Messages();
    }

    @Override
    public AppRegistry.MessageNotifier getNotifier() {
        return new YaataProvider.Actions();
    }

    @Override
    public AppRegistry.NotificationKeys getKeys() {
        return new YaataProvider.Titles();
    }

    /**
     * Unlike the other providers, cancel removes a single window by id instead of every window of
     * the package.
     */
    public static class Actions implements AppRegistry.MessageNotifier {

        @Override
        public void post(Context context, NotificationInfo info) {
            long id;

            GlobalSettings settings = new GlobalSettings(context);
            // Without grouping the identifier hash gives one window per conversation. With grouping all share the package-name hash.
            if (!settings.isGrouping()) {
                id = info.getIdentifier().hashCode();
            } else {
                id = "rpkandrodev.yaata".hashCode();
            }

            FlyperService.requestPost(context, FlyperService.class, id, info);
        }

        @Override
        public void cancel(Context context, NotificationInfo info) {
            // The id is recomputed exactly as in post, so the removal targets the window that post
            // created for this conversation or group.
            long id;
            GlobalSettings settings = new GlobalSettings(context);
            if (!settings.isGrouping()) {
                id = info.getIdentifier().hashCode();
            } else {
                id = "rpkandrodev.yaata".hashCode();
            }
            FlyperService.requestRemove(context, FlyperService.class, id);
        }

        @Override
        public void deliver(Context context, NotificationInfo info) {
            NotificationService.cancelPackage(context, info.getPackageName());
        }

    }

    /**
     * Collects messages keyed by their cleaned text alone, with no sender. Replies are keyed by
     * the "you" string plus the reply text.
     */
    public static class Messages implements AppRegistry.MessageHandler {

        private Bitmap avatar;
        private CharSequence title;

        private boolean changed;

        private LinkedHashMap<CharSequence, AppRegistry.Message> messages;

        public Messages() {
            messages = new LinkedHashMap<CharSequence, AppRegistry.Message>();
        }

        @Override
        public void update(Context context, NotificationInfo info) {
            avatar = (info.getNotificationIcon() != null && info.getNotificationIcon().length() != 0 ? BitmapUtils.decode(info.getNotificationIcon()) : avatar);
            // The title is taken as is, so a notification without a title sets it to null, while
            // the other providers keep the last title.
            title = info.getTitle();

            int count = (messages != null ? messages.size() : 0);
            // Lines are preferred when present. The single text is used only when the notification
            // carries no lines.
            if (info.getTextLines() != null) {
                for (CharSequence msg : info.getTextLines()) {
                    if (msg != null) {
                        // Lines carry a time stamp, which is stripped from the text
                        if (TIME_AM_PM_PATTERN.matcher(msg).find()) {
                            // Only the first time in the line is removed, and trim drops the
                            // spaces left around it: "Hi 9:05 PM" becomes "Hi".
                            CharSequence sanitized = msg.toString().replaceFirst(TIME_AM_PM_PATTERN.pattern(), "");
                            if (sanitized != null) {
                                sanitized = sanitized.toString().trim();

                                // Because the key is the text without its time, "ok 9:05" and "ok
                                // 9:07" both key as "ok", and the second is not added.
                                if (!messages.containsKey(sanitized)) {
                                    messages.put(sanitized,
                                            new AppRegistry.Message()
                                                    .setTimestamp(info.getPostTime())
                                                    .setText(sanitized));
                                }
                            } else return;
                        } else if (TIME_PATTERN.matcher(msg).find()) {
                            CharSequence sanitized = msg.toString().replaceFirst(TIME_PATTERN.pattern(), "");
                            if (sanitized != null) {
                                sanitized = sanitized.toString().trim();

                                if (!messages.containsKey(sanitized)) {
                                    messages.put(sanitized,
                                            new AppRegistry.Message()
                                                    .setTimestamp(info.getPostTime())
                                                    .setText(sanitized));
                                }
                            } else return;
                        } else {
                            // A line without a time is stored untrimmed, with the line itself as
                            // both key and text.
                            if (!messages.containsKey(msg)) {
                                messages.put(msg,
                                        new AppRegistry.Message()
                                                .setTimestamp(info.getPostTime())
                                                .setText(msg));

                            }
                        }
                    } else return;
                }
            } else {
                // The single text is stored as given, with no time stripped and no sender parsed.
                if (info.getText() == null) return;
                if (!messages.containsKey(info.getText())) {
                    messages.put(info.getText(),
                            new AppRegistry.Message()
                                    .setTimestamp(info.getPostTime())
                                    .setText(info.getText()));
                }
            }

            // changed is true when the line loop or the single text added at least one new
            // message.
            this.changed = (count != messages.size());
        }

        @Override
        public void reply(Context context, CharSequence reply) {
            // Stored as an outgoing message with the "you" string as sender. An equal earlier
            // reply is replaced in place.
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
            // Counts the messages whose read flag is unset. Within this class, only markAllRead
            // sets it.
            int unread = 0;
            for (AppRegistry.Message message : messages.values()) {
                if (!message.isRead()) {
                    unread += 1;
                }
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
            ArrayList<AppRegistry.Message> list = new ArrayList<AppRegistry.Message>();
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
     * The whole title is the conversation: "Ann" gives key "rpkandrodev.yaata.Ann" and sub-key
     * "Ann". A null title gives the package name as key and null as sub-key.
     */
    public static class Titles implements AppRegistry.NotificationKeys {

        @Override
        public String getKey(NotificationInfo info) {
            return info.getTitle() == null ? info.getPackageName() : info.getPackageName() + "." + info.getTitle().toString();
        }

        @Override
        public String getSubKey(NotificationInfo info) {
            return info.getTitle() == null ? null : info.getTitle().toString();
        }

    }

    /**
     * The settings-backed flags each build a new AppSettings for this package. Auto-close and
     * grouping are fixed to true.
     */
    public static class YaataSettings implements AppRegistry.AppBehavior {

        @Override
        public boolean isCancel(Context context) {
            return getSettings(context).isCancel();
        }

        /**
         * Ignore decision: a notification is ignored without a wear reply, or when its
         * conversation is blocked in the settings of the app it carries.
         */
        @Override
        public boolean shouldIgnore(Context context, NotificationInfo info) {
            // Ignored without a wear reply, or when the conversation is blocked in the carrying
            // app's settings.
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
            return true;
        }

        @Override
        public boolean isGroupable(Context context) {
            return true;
        }

        @Override
        public AppSettings getSettings(Context context) {
            return new AppSettings(context, "rpkandrodev.yaata");
        }

        @Override
        public AppIcon buildAvatar(Context context) {
            return AppIcon.create(context, this.getSettings(context).getColoring(1));
        }

    }

    /**
     * The label and icon come from the installed package's info, the summary is a fixed string
     * resource, and the app is never hidden.
     */
    public static class AppInfo implements AppRegistry.AppInfo {

        @Override
        public String getLabel(Context context) {
            return AppResources.getLabel(context, AppResources.getAppInfo(context, "rpkandrodev.yaata"));
        }

        @Override
        public boolean isDefault() {
            return false;
        }

        @Override
        public String getSummary(Context context) {
            return context.getString(R.string.notiflys_yaata);
        }

        @Override
        public boolean isHidden() {
            return false;
        }

        @Override
        public Drawable getIcon(Context context) {
            return AppResources.getIcon(context, AppResources.getAppInfo(context, "rpkandrodev.yaata"));
        }

    }

}
