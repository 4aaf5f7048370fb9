/*
 * Adapts Threema notifications for reposting as conversations. Every getter returns a new helper,
 * so the message list held by ThreemaMessages belongs to whichever instance the caller keeps.
 * ThreemaMessages splits each notification text into sender and body at the first ": " and appends
 * it without checking for repeats. ThreemaNotifier posts under a grouped or per-notification id
 * but removes by package, so cancel clears every FlyperService entry of the package. ThreemaNamer
 * keys by package and title, and ThreemaSettings reads per-package settings to decide whether a
 * notification is ignored.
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
import com.cydera.notifly.settings.BasePreferences;
import com.cydera.ui.icon.AppIcon;

import java.util.ArrayList;
import java.util.List;

/**
 * Notifly ThreemaRule provides the behavior of the app
 * for it to be recognized properly
 */
public class ThreemaRule implements AppRegistry.NotificationApp {

    @Override
    public String getPackageName() {
        return "ch.threema.app";
    }

    @Override
    public AppRegistry.AppInfo getInfo() {
        return new ThreemaLabels();
    }

    @Override
    public AppRegistry.AppBehavior getBehavior() {
        return new ThreemaSettings();
    }

    @Override
    public AppRegistry.MessageHandler getHandler() {
        return new ThreemaMessages();
    }

    @Override
    public AppRegistry.MessageNotifier getNotifier() {
        return new ThreemaNotifier();
    }

    @Override
    public AppRegistry.NotificationKeys getKeys() {
        return new ThreemaNamer();
    }

    public static class ThreemaNotifier implements AppRegistry.MessageNotifier {

        @Override
        public void post(Context context, NotificationInfo info) {

            // With grouping on, all Threema posts use the package name's hash as their id, so each
            // one replaces the previous post. With grouping off, each identifier gets its own id.
            long id = new BasePreferences.GlobalSettings(context).isGrouping() ? "ch.threema.app".hashCode() : info.getIdentifier().hashCode();
            FlyperService.requestPost(context, FlyperService.class, id, info);

        }

        @Override
        public void cancel(Context context, NotificationInfo info) {
            // Removes by package name rather than by id, so every posted entry of the package
            // goes, whatever the grouping setting.
            FlyperService.requestRemovePackage(context, FlyperService.class, info.getPackageName());
        }

        @Override
        public void deliver(Context context, NotificationInfo info) {
            // Clears all notifications of the source package.
            NotificationService.cancelPackage(context, info.getPackageName());
        }
    }

    public static class ThreemaLabels implements AppRegistry.AppInfo {

        @Override
        public String getLabel(Context context) {
            return AppResources.getLabel(context, AppResources.getAppInfo(context, "ch.threema.app"));
        }

        @Override
        public boolean isDefault() {
            return false;
        }

        @Override
        public String getSummary(Context context) {

            return context.getString(R.string.notiflys_threema);
        }

        @Override
        public boolean isHidden() {
            return false;
        }

        @Override
        public Drawable getIcon(Context context) {
            return AppResources.getIcon(context, AppResources.getAppInfo(context, "ch.threema.app"));
        }
    }

    public static class ThreemaMessages implements AppRegistry.MessageHandler {

        private boolean changed;

        private Bitmap icon;

        private CharSequence title;

        /**
         * A plain list in arrival order. Unlike a keyed map it keeps duplicates, so the same text
         * delivered twice is stored twice.
         */
        private ArrayList<AppRegistry.Message> messages = new ArrayList<>();

        @Override
        public void update(Context context, NotificationInfo info) {

            // Missing or empty icon data keeps the earlier bitmap.
            icon = info.getNotificationIcon() != null && info.getNotificationIcon().length() != 0 ? BitmapUtils.decode(info.getNotificationIcon()) : icon;
            title = info.getTitle();

            int size = messages != null ? messages.size() : 0;

            // Only the single text is read. With null text nothing is added and changed becomes
            // false.
            if (info.getText() != null) {

                // Text without ": " is stored whole, with no sender. Because split drops trailing
                // empty strings, "Ann: " splits into one part and is also stored whole.
                if (!info.getText().toString().contains(": ") || (info.getText().toString().split(": ")).length < 2) {

                    messages.add(new AppRegistry.Message().setTimestamp(info.getPostTime()).setText(info.getText()));

                } else {

                    // "Ann: hi: there" gives sender "Ann" and, through the two-part split, the
                    // text "hi: there", so colons later in the body survive. A leading ": hi"
                    // gives an empty sender.
                    messages.add(new AppRegistry.Message().setTimestamp(info.getPostTime())
                            .setSender(info.getText().toString().split(": ")[0])
                            .setText(info.getText().toString().split(": ", 2)[1]));

                }

            }

            // Whenever the text is non-null this is true, since every such update appends one
            // message.
            changed = size != messages.size();

        }

        @Override
        public void reply(Context context, CharSequence text) {

            // Appended like any other message, but changed is not set, so isChanged reflects only
            // the last update.
            messages.add(new AppRegistry.Message()
                    .setOutgoing(true)
                    .setTimestamp(System.currentTimeMillis())
                    .setSender(context.getString(R.string.you))
                    .setText(text));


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
            int result = 0;

            // Counts messages whose read flag is false.
            for (AppRegistry.Message message : messages) {
                result = !message.isRead() ? result + 1 : result;
            }

            return result;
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
        public List<AppRegistry.Message> getMessages() {
            // Returns the live list, so later updates and any changes made by the caller show up
            // in both places.
            return messages;
        }

        @Override
        public void markAllRead() {
            for (AppRegistry.Message message : messages) {
                message.setRead(true);
            }
        }
    }

    public static class ThreemaSettings implements AppRegistry.AppBehavior {

        @Override
        public boolean isCancel(Context context) {
            return getSettings(context).isCancel();
        }

        @Override
        public boolean shouldIgnore(Context context, NotificationInfo info) {
            // Ignored when there is no wearable reply action, or when the conversation is blocked
            // in the settings of the app that info refers to.
            return !info.hasWearReply() || info.getApp().getBehavior().getSettings(context).isBlocked(info.getConversation());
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
        public AppIcon buildAvatar(Context context) {
            return AppIcon.create(context, getSettings(context).getColoring(19));
        }

        @Override
        public BasePreferences.AppSettings getSettings(Context context) {
            return new BasePreferences.AppSettings(context, "ch.threema.app");
        }

    }

    public static class ThreemaNamer implements AppRegistry.NotificationKeys {

        @Override
        public String getKey(NotificationInfo info) {
            // Package and title are joined by a dot. Without a title, all notifications of the
            // package share one key and getSubKey returns null.
            return info.getTitle() != null
                    ? info.getPackageName() + "." + info.getTitle().toString()
                    : info.getPackageName();
        }

        @Override
        public String getSubKey(NotificationInfo info) {
            return info.getTitle() != null
                    ? info.getTitle().toString() : null;
        }

    }

}
