/*
 * Adapts Twitter notifications for reposting as conversations. TwitterMessages splits each
 * notification text into sender and body at the first ": ". It stores the result in an ordered map
 * keyed by sender plus body, so a message repeated in later updates is kept once. TwitterNotifier
 * posts and removes under one shared id when grouping is on, or under one id per notification
 * identifier when it is off. On delivery it hands the notification's info to NotificationService
 * instead of a package name. TwitterNamer keys conversations by package and title, and
 * TwitterSettings reads per-package settings. Each getter returns a new helper, so state lives in
 * the instance the caller holds.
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
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Notifly TwitterRule provides the behavior of the app
 * for it to be recognized properly
 */
public class TwitterRule implements AppRegistry.NotificationApp {

    @Override
    public String getPackageName() {
        return "com.twitter.android";
    }

    @Override
    public AppRegistry.AppInfo getInfo() {
        return new TwitterLabels();
    }

    @Override
    public AppRegistry.AppBehavior getBehavior() {
        return new TwitterSettings();
    }

    @Override
    public AppRegistry.MessageHandler getHandler() {
        return new TwitterMessages();
    }

    @Override
    public AppRegistry.MessageNotifier getNotifier() {
        return new TwitterNotifier();
    }

    @Override
    public AppRegistry.NotificationKeys getKeys() {
        return new TwitterNamer();
    }

    public static class TwitterNotifier implements AppRegistry.MessageNotifier {

        @Override
        public void post(Context context, NotificationInfo info) {

            // With grouping on, all posts use the package name's hash and replace each other. With
            // grouping off, each identifier has its own id.
            long id = new BasePreferences.GlobalSettings(context).isGrouping() ? "com.twitter.android".hashCode() : info.getIdentifier().hashCode();
            FlyperService.requestPost(context, FlyperService.class, id, info);

        }

        @Override
        public void cancel(Context context, NotificationInfo info) {

            // Must match the id used by post, so the request removes the entry that post created.
            long id = new BasePreferences.GlobalSettings(context).isGrouping() ? "com.twitter.android".hashCode() : info.getIdentifier().hashCode();

            FlyperService.requestRemove(context, FlyperService.class, id);
        }

        @Override
        public void deliver(Context context, NotificationInfo info) {
            // Hands over the info itself instead of the package name that cancelPackage takes.
            NotificationService.cancelNotifly(context, info);
        }
    }

    public static class TwitterLabels implements AppRegistry.AppInfo {

        @Override
        public String getLabel(Context context) {
            return AppResources.getLabel(context, AppResources.getAppInfo(context, "com.twitter.android"));
        }

        @Override
        public boolean isDefault() {
            return false;
        }

        @Override
        public String getSummary(Context context) {

            return context.getString(R.string.notiflys_twitter);
        }

        @Override
        public boolean isHidden() {
            return false;
        }

        @Override
        public Drawable getIcon(Context context) {
            return AppResources.getIcon(context, AppResources.getAppInfo(context, "com.twitter.android"));
        }
    }

    public static class TwitterMessages implements AppRegistry.MessageHandler {

        private boolean changed;

        private Bitmap icon;

        private CharSequence title;

        /**
         * An insertion-ordered map whose key decides whether a text counts as new. Messages
         * already seen are skipped and keep their first timestamp.
         */
        private LinkedHashMap<CharSequence, AppRegistry.Message> messages = new LinkedHashMap<>();

        @Override
        public void update(Context context, NotificationInfo info) {

            // Replaced on every update by whatever decode returns for the new icon data, even when
            // that data is absent, so an earlier bitmap is not kept.
            icon = BitmapUtils.decode(info.getNotificationIcon());
            title = info.getTitle();

            int size = messages != null ? messages.size() : 0;

            if (info.getText() != null) {

                // Text with no ": " is stored whole under the text itself. So is "Ann: ", because
                // its split drops the trailing empty part and leaves one piece.
                if (!info.getText().toString().contains(": ") || (info.getText().toString().split(": ")).length < 2) {

                    if (!messages.containsKey(info.getText())) {

                        messages.put(info.getText(), new AppRegistry.Message().setTimestamp(info.getPostTime()).setText(info.getText()));

                    }


                } else {

                    // The key joins sender and body with no separator: "Ann: hi there" gives key
                    // "Annhi there", sender "Ann" and text "hi there". The two-part split keeps
                    // any later ": " in the body.
                    if (!messages.containsKey(info.getText().toString().split(": ")[0] + info.getText().toString().split(": ", 2)[1])) {

                        messages.put(info.getText().toString().split(": ")[0] + info.getText().toString().split(": ", 2)[1],
                                new AppRegistry.Message().setTimestamp(info.getPostTime())
                                        .setSender(info.getText().toString().split(": ")[0])
                                        .setText(info.getText().toString().split(": ", 2)[1]));

                    }

                }

            }

            // True only if a new key was added, so a notification that repeats a known message
            // reports no change.
            changed = size != messages.size();

        }

        @Override
        public void reply(Context context, CharSequence text) {

            // Keyed by the localized "you" string plus the text, so the same reply sent twice
            // replaces the first entry in place. A reply leaves changed as it was.
            messages.put(context.getString(R.string.you) + text, new AppRegistry.Message()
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

            for (AppRegistry.Message message : messages.values()) {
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

            // Copies the values in insertion order into a new list, so adding or removing list
            // items does not touch the map.
            List<AppRegistry.Message> list = new ArrayList<>();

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

    public static class TwitterSettings implements AppRegistry.AppBehavior {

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
            return AppIcon.create(context, getSettings(context).getColoring(7));
        }

        @Override
        public BasePreferences.AppSettings getSettings(Context context) {
            return new BasePreferences.AppSettings(context, "com.twitter.android");
        }

    }

    public static class TwitterNamer implements AppRegistry.NotificationKeys {

        @Override
        public String getKey(NotificationInfo info) {
            // Package and title are joined by a dot, giving for example "com.twitter.android.Ann".
            // Without a title the key is the bare package name, and getSubKey then returns null.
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
