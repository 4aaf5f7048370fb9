/*
 * Turns notifications from the package "com.moez.QKSMS" into the registry's parts and builds a
 * running conversation from them. The message handler stores each distinct incoming line once, in
 * arrival order, and records whether the last update added anything. Outgoing replies are kept in
 * the same map, beside the incoming lines. The notifier derives one bubble id from the grouping
 * setting and uses the same rule to post and to remove, so the two must stay in step. Each
 * provider getter returns a new object, so the handler's history lasts only as long as the caller
 * keeps that instance.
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
import com.cydera.notifly.util.AppResources;
import com.cydera.notifly.util.BitmapUtils;
import com.cydera.ui.icon.AppIcon;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class QksmsProvider implements AppRegistry.NotificationApp {

    @Override
    public String getPackageName() {
        return "com.moez.QKSMS";
    }

    @Override
    public AppRegistry.AppInfo getInfo() {
        return new QksmsInfo();
    }

    @Override
    public AppRegistry.AppBehavior getBehavior() {
        return new QksmsAvailability();
    }

    @Override
    public AppRegistry.MessageHandler getHandler() {
        return new QksmsMessages();
    }

    @Override
    public AppRegistry.MessageNotifier getNotifier() {
        return new QksmsActions();
    }

    @Override
    public AppRegistry.NotificationKeys getKeys() {
        return new QksmsTags();
    }

    public static class QksmsInfo implements AppRegistry.AppInfo {

        @Override
        public String getLabel(final Context context) {
            return AppResources.getLabel(context, AppResources.getAppInfo(context, "com.moez.QKSMS"));
        }

        @Override
        public Drawable getIcon(final Context context) {
            return AppResources.getIcon(context, AppResources.getAppInfo(context, "com.moez.QKSMS"));
        }

        @Override
        public String getSummary(final Context context) {
            return context.getString(R.string.notiflys_qksms);
        }

        @Override
        public boolean isHidden() {
            return false;
        }

        @Override
        public boolean isDefault() {
            return false;
        }
    }

    public static class QksmsAvailability implements AppRegistry.AppBehavior {

        /**
         * A new settings object bound to this package is built on every call, and the behavior
         * methods below read through it.
         */
        @Override
        public BasePreferences.AppSettings getSettings(final Context context) {
            return new BasePreferences.AppSettings(context, "com.moez.QKSMS");
        }

        @Override
        public AppIcon buildAvatar(final Context context) {
            return AppIcon.create(context, getSettings(context).getColoring(9));
        }

        @Override
        public boolean isCancel(final Context context) {
            return getSettings(context).isCancel();
        }

        @Override
        public boolean shouldIgnore(final Context context, final NotificationInfo info) {
            // Ignored without a wear reply, or when this app's settings block its conversation.
            return !info.hasWearReply() || info.getApp().getBehavior().getSettings(context).isBlocked(info.getConversation());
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

    public static class QksmsTags implements AppRegistry.NotificationKeys {

        /**
         * Package name, a dot and the title, or the package name alone for a null title. For
         * example, title "Ann" from package p gives "p.Ann".
         */
        @Override
        public String getKey(NotificationInfo info) {
            return info.getTitle() != null ? info.getPackageName() + "." + info.getTitle().toString() : info.getPackageName();
        }

        /**
         * The title alone, or null, matching the part after the dot in getKey.
         */
        @Override
        public String getSubKey(NotificationInfo info) {
            return info.getTitle() != null ? info.getTitle().toString() : null;
        }
    }

    /**
     * Accumulates a conversation: every distinct line is stored once, keyed by its own text, and
     * no entry is ever removed.
     */
    public static class QksmsMessages implements AppRegistry.MessageHandler {

        /**
         * True only when the most recent update added at least one entry.
         */
        private boolean changed;
        private CharSequence title;
        private Bitmap avatar;
        /**
         * Insertion-ordered, so getMessages returns entries in arrival order. Keying by the text
         * itself is what drops duplicates.
         */
        private LinkedHashMap<CharSequence, AppRegistry.Message> entries = new LinkedHashMap<>();

        @Override
        public void update(final Context context, final NotificationInfo info) {
            // A null or empty icon string keeps the previous bitmap instead of clearing it.
            this.avatar = (info.getNotificationIcon() == null || info.getNotificationIcon().length() == 0) ? avatar : BitmapUtils.decode(info.getNotificationIcon());
            this.title = info.getTitle();
            // The entry count before this update, compared at the end to set changed.
            int lastSize = entries != null ? entries.size() : 0;
            // When text lines exist, the plain text is ignored and each line is checked on its
            // own.
            if (info.getTextLines() != null) {
                for (CharSequence msg : info.getTextLines()) {
                    if (msg == null) {
                        // A null line is skipped and the rest are still added.
                        continue;
                    }
                    // A line already stored is not added again, so "ok" arriving twice, even
                    // across notifications, shows once and keeps its first timestamp.
                    if (!entries.containsKey(msg)) {
                        entries.put(msg, new AppRegistry.Message().setTimestamp(info.getPostTime()).setText(msg));
                    }
                }
            } else if (info.getText() != null && !entries.containsKey(info.getText())) {
                // Without text lines, the plain text becomes one message if it was not stored
                // before; null text adds nothing.
                entries.put(info.getText(), new AppRegistry.Message().setTimestamp(info.getPostTime()).setText(info.getText()));
            }
            // For example, 3 entries before and 2 new lines give 5 after, so changed is true. An
            // update carrying only known lines gives false.
            this.changed = lastSize != entries.size();
        }

        @Override
        public void reply(Context context, CharSequence reply) {
            // The reply is keyed by the "you" string plus the reply, so it stays apart from an
            // incoming line with the same text. Repeating the same reply overwrites that entry and
            // keeps its original position. changed is not touched here.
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
            // Copies the values into a new list, so changing the list leaves the map alone; the
            // Message objects themselves are shared.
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

    public static class QksmsActions implements AppRegistry.MessageNotifier {

        @Override
        public void post(final Context context, final NotificationInfo info) {
            // One bubble per app when grouping by app is on, else one per conversation
            long id = new BasePreferences.GlobalSettings(context).isGrouping() ? "com.moez.QKSMS".hashCode() : info.getIdentifier().hashCode();
            FlyperService.requestPost(context, FlyperService.class, id, info);
        }

        @Override
        public void cancel(final Context context, final NotificationInfo info) {
            // Same id rule as in post, so the removal hits the bubble that was posted.
            long id = new BasePreferences.GlobalSettings(context).isGrouping() ? "com.moez.QKSMS".hashCode() : info.getIdentifier().hashCode();
            FlyperService.requestRemove(context, FlyperService.class, id);
        }

        @Override
        public void deliver(final Context context, final NotificationInfo info) {
            NotificationService.cancelNotifly(context, info);
        }
    }
}
