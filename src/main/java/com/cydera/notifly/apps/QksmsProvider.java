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

/**
 * Provider for com.moez.QKSMS. Each getter returns a new helper object.
 */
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
    public AppRegistry.MessageHandler createMessageHandler() {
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
            return AppResources.getLabel(context, AppResources.getApplicationInfo(context, "com.moez.QKSMS"));
        }

        @Override
        public Drawable getIcon(final Context context) {
            return AppResources.getIcon(context, AppResources.getApplicationInfo(context, "com.moez.QKSMS"));
        }

        @Override
        public String getDescription(final Context context) {
            return context.getString(R.string.notiflys_qksms);
        }

        @Override
        public boolean isLimitedSupport() {
            return false;
        }

        @Override
        public boolean isExperimental() {
            return false;
        }
    }

    public static class QksmsAvailability implements AppRegistry.AppBehavior {

        @Override
        public BasePreferences.AppSettings getSettings(final Context context) {
            return new BasePreferences.AppSettings(context, "com.moez.QKSMS");
        }

        @Override
        public AppIcon getAppIcon(final Context context) {
            return AppIcon.create(context, getSettings(context).getIconId(9));
        }

        @Override
        public boolean isEnabled(final Context context) {
            return getSettings(context).isEnabled();
        }

        @Override
        public boolean accepts(final Context context, final NotificationInfo info) {
            // A filtered notification passes only when this app's settings allow its title.
            return !info.isFiltered() || info.getApp().getBehavior().getSettings(context).isAllowed(info.getTitle());
        }

        @Override
        public boolean isSoundEnabled(final Context context) {
            return getSettings(context).isSoundEnabled();
        }

        @Override
        public boolean isVibrateEnabled(final Context context) {
            return getSettings(context).isVibrateEnabled();
        }

        @Override
        public boolean isSupported(final Context context) {
            return true;
        }

        @Override
        public boolean isReplyEnabled(final Context context) {
            return true;
        }
    }

    public static class QksmsTags implements AppRegistry.NotificationKeys {

        @Override
        public String getKey(NotificationInfo info) {
            // One key per conversation, for example "com.moez.QKSMS.Alice". With no title, the
            // bare package key is used.
            return info.getConversationTitle() != null ? info.getPackageName() + "." + info.getConversationTitle().toString() : info.getPackageName();
        }

        @Override
        public String getTag(NotificationInfo info) {
            return info.getConversationTitle() != null ? info.getConversationTitle().toString() : null;
        }
    }

    /**
     * Messages are keyed by their exact text, so a repeated line is stored once, in the order
     * first seen.
     */
    public static class QksmsMessages implements AppRegistry.MessageHandler {

        private boolean changed;
        private CharSequence title;
        private Bitmap avatar;
        private LinkedHashMap<CharSequence, AppRegistry.Message> entries = new LinkedHashMap<>();

        @Override
        public void update(final Context context, final NotificationInfo info) {
            // Null or empty icon data keeps the previous avatar.
            this.avatar = (info.getIconData() == null || info.getIconData().length() == 0) ? avatar : BitmapUtils.decodeBitmap(info.getIconData());
            this.title = info.getConversationTitle();
            int lastSize = entries != null ? entries.size() : 0;
            // Text lines, when present, take precedence over the single text.
            if (info.getTextLines() != null) {
                for (CharSequence msg : info.getTextLines()) {
                    if (msg == null) {
                        // A null line ends the update at once. Lines before it stay added, and the
                        // changed flag keeps its value from the previous update.
                        return;
                    }
                    if (!entries.containsKey(msg)) {
                        entries.put(msg, new AppRegistry.Message().setTime(info.getTime()).setText(msg));
                    }
                }
            } else {
                if (info.getText() == null) {
                    // With no text, nothing is added and the changed flag keeps its previous
                    // value.
                    return;
                }
                if (!entries.containsKey(info.getText())) {
                    entries.put(info.getText(), new AppRegistry.Message().setTime(info.getTime()).setText(info.getText()));
                }
            }
            // True only when at least one unseen line was added.
            this.changed = lastSize != entries.size();
        }

        @Override
        public void addReply(Context context, CharSequence reply) {
            // Keyed by the "you" string plus the reply, so it cannot match a received line that
            // has the same text. Sending the same reply twice keeps one entry.
            entries.put(context.getString(R.string.you) + reply, new AppRegistry.Message()
                    .setOwn(true)
                    .setTime(System.currentTimeMillis())
                    .setSender(context.getString(R.string.you))
                    .setText(reply)
            );
        }

        @Override
        public void markAllRead() {
            for (AppRegistry.Message entry : entries.values()) {
                entry.setRead(true);
            }
        }

        @Override
        public boolean canReply() {
            return true;
        }

        @Override
        public boolean hasChanged() {
            return changed;
        }

        @Override
        public Bitmap getAvatar() {
            return avatar;
        }

        @Override
        public CharSequence getTitle() {
            return title;
        }

        @Override
        public List<AppRegistry.Message> getMessages() {
            // A copy in insertion order, so callers cannot alter the stored map.
            List<AppRegistry.Message> entryList = new ArrayList<>();
            for (AppRegistry.Message entry : entries.values()) {
                entryList.add(entry);
            }
            return entryList;
        }

        @Override
        public int getUnreadCount() {
            // Counts stored messages, replies included, until markAllRead runs.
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
        public void show(final Context context, final NotificationInfo info) {
            // One bubble per app when grouping by app is on, else one per conversation
            long id = new BasePreferences.GlobalSettings(context).isGroupByApp() ? "com.moez.QKSMS".hashCode() : info.getGroupKey().hashCode();
            FlyperService.requestPost(context, FlyperService.class, id, info);
        }

        @Override
        public void remove(final Context context, final NotificationInfo info) {
            // Same id rule as in show, so remove hits the bubble that show posted.
            long id = new BasePreferences.GlobalSettings(context).isGroupByApp() ? "com.moez.QKSMS".hashCode() : info.getGroupKey().hashCode();
            FlyperService.requestRemove(context, FlyperService.class, id);
        }

        @Override
        public void cancel(final Context context, final NotificationInfo info) {
            NotificationService.cancelNotifly(context, info);
        }
    }
}
