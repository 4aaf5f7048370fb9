/*
 * Adapts Textra notifications so they can be grouped into conversations and reposted. Each getter
 * of TextraRule returns a new helper object, so state such as the messages in TextraMessages lives
 * only in the instance the caller keeps. TextraNamer keys a notification by package and title, and
 * TextraSettings uses per-package settings to decide whether it is ignored. TextraMessages folds
 * each update into an ordered message map that keeps one entry per text. TextraNotifier then posts
 * or removes the result through FlyperService. A clock time is stripped from each text line before
 * storage, so a message shown again in a later update is recognised and kept once.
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
import java.util.regex.Pattern;

/**
 * Notifly TextraRule provides the behavior of the app
 * for it to be recognized properly
 */
public class TextraRule implements AppRegistry.NotificationApp {

    @Override
    public String getPackageName() {
        return "com.textra";
    }

    @Override
    public AppRegistry.AppInfo getInfo() {
        return new TextraLabels();
    }

    @Override
    public AppRegistry.AppBehavior getBehavior() {
        return new TextraSettings();
    }

    @Override
    public AppRegistry.MessageHandler getHandler() {
        return new TextraMessages();
    }

    @Override
    public AppRegistry.MessageNotifier getNotifier() {
        return new TextraNotifier();
    }

    @Override
    public AppRegistry.NotificationKeys getKeys() {
        return new TextraNamer();
    }

    // A time found in a line is removed before the line is stored
    public static final Pattern TIME_PATTERN = Pattern.compile("[0-9]{1,2}:[0-9]{2}");
    /**
     * Checked before TIME_PATTERN in update because TIME_PATTERN also matches the digits of "10:30
     * PM". Stripping with it alone would turn "Hi 10:30 PM" into "Hi  PM" instead of "Hi".
     */
    public static final Pattern TIME_AM_PM_PATTERN = Pattern.compile("[0-9]{1,2}:[0-9]{2} (AM|PM)");

    /**
     * Turns a notification into a FlyperService id and requests a post or a removal, or clears the
     * source app's own notifications on delivery.
     */
    public static class TextraNotifier implements AppRegistry.MessageNotifier {

        @Override
        public void post(Context context, NotificationInfo info) {
            // With grouping on, every Textra notification shares the package name's hash as its
            // id, so each post replaces the previous one. With grouping off, each identifier gets
            // its own id. The int hash is widened to long.
            long id = new BasePreferences.GlobalSettings(context).isGrouping()
                    ? "com.textra".hashCode() : info.getIdentifier().hashCode();

            FlyperService.requestPost(context, FlyperService.class,
                    id, info);
        }

        @Override
        public void cancel(Context context, NotificationInfo info) {
            // Must compute the id exactly as post does, or the remove request would target a
            // different entry.
            long id = new BasePreferences.GlobalSettings(context).isGrouping()
                    ? "com.textra".hashCode() : info.getIdentifier().hashCode();

            FlyperService.requestRemove(context, FlyperService.class,
                    id);
        }

        @Override
        public void deliver(Context context, NotificationInfo info) {
            // Clears the notifications of the whole source package, not only the one described by
            // info.
            NotificationService.cancelPackage(context, info.getPackageName());
        }
    }

    public static class TextraLabels implements AppRegistry.AppInfo {

        @Override
        public String getLabel(Context context) {
            return AppResources.getLabel(context, AppResources.getAppInfo(context, "com.textra"));
        }

        @Override
        public boolean isDefault() {
            return false;
        }

        @Override
        public String getSummary(Context context) {

            return context.getString(R.string.notiflys_textra);
        }

        @Override
        public boolean isHidden() {
            return false;
        }

        @Override
        public Drawable getIcon(Context context) {
            return AppResources.getIcon(context, AppResources.getAppInfo(context, "com.textra"));
        }
    }

    /**
     * Holds one conversation's state across repeated update calls. The map keeps insertion order
     * and is keyed by stored text, so a text already seen is skipped and keeps its first
     * timestamp.
     */
    public static class TextraMessages implements AppRegistry.MessageHandler {

        private boolean changed;

        private Bitmap icon;

        private CharSequence title;

        private LinkedHashMap<CharSequence, AppRegistry.Message> messages = new LinkedHashMap<>();

        @Override
        public void update(Context context, NotificationInfo info) {

            // An absent or empty icon string keeps the previously decoded bitmap instead of
            // clearing it.
            icon = info.getNotificationIcon() != null && info.getNotificationIcon().length() != 0 ? BitmapUtils.decode(info.getNotificationIcon()) : icon;
            title = info.getTitle();

            int size = messages != null ? messages.size() : 0;

            // Text lines take priority, and the single text is only used when there are no lines.
            if (info.getTextLines() != null) {
                for (CharSequence line : info.getTextLines()) {

                    if (line == null) {
                        // A null line ends the whole update at once, so later lines are not read
                        // and changed keeps its value from the previous call.
                        return;
                    }

                    if (TIME_AM_PM_PATTERN.matcher(line).find()) {

                        // Only the first time is removed: "Meet at 9:15 or 10:00" becomes "Meet at
                        // or 10:00" before trimming.
                        CharSequence result = line.toString().replaceFirst(TIME_AM_PM_PATTERN.pattern(), "");

                        if (result == null) {
                            return;
                        }

                        String text = result.toString().trim();

                        if (!messages.containsKey(text)) {

                            messages.put(text, new AppRegistry.Message().setTimestamp(info.getPostTime()).setText(text));

                        }

                    } else if (TIME_PATTERN.matcher(line).find()) {

                        CharSequence result = line.toString().replaceFirst(TIME_PATTERN.pattern(), "");

                        if (result == null) {
                            return;
                        }

                        String text = result.toString().trim();

                        if (!messages.containsKey(text)) {

                            messages.put(text, new AppRegistry.Message().setTimestamp(info.getPostTime()).setText(text));

                        }

                    } else {
                        // Lines with no time are stored untrimmed, under the line itself.
                        if (!messages.containsKey(line)) {

                            messages.put(line, new AppRegistry.Message().setTimestamp(info.getPostTime()).setText(line));

                        }
                    }
                }
            } else if (info.getText() != null) {

                if (!messages.containsKey(info.getText())) {

                    messages.put(info.getText(), new AppRegistry.Message().setTimestamp(info.getPostTime()).setText(info.getText()));

                }

            } else {
                // With neither lines nor text, nothing is stored and changed keeps its previous
                // value.
                return;
            }

            // True only when at least one new key was added, so an update that repeats known lines
            // gives false.
            changed = size != messages.size();

        }

        @Override
        public void reply(Context context, CharSequence text) {

            // The key is the localized "you" string followed by the text. Sending the same text
            // twice overwrites the earlier entry in its original position instead of adding a new
            // one. A reply does not set changed.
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

            // Adding to or removing from the returned list does not touch the map, and the order
            // is the order of insertion.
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

    public static class TextraSettings implements AppRegistry.AppBehavior {

        @Override
        public boolean isCancel(Context context) {
            return getSettings(context).isCancel();
        }

        @Override
        public boolean shouldIgnore(Context context, NotificationInfo info) {
            // Ignored when the notification offers no wearable reply action, or when its
            // conversation is blocked in the settings of the app that info points to.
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
            return AppIcon.create(context, getSettings(context).getColoring(5));
        }

        @Override
        public BasePreferences.AppSettings getSettings(Context context) {
            return new BasePreferences.AppSettings(context, "com.textra");
        }

    }

    public static class TextraNamer implements AppRegistry.NotificationKeys {

        @Override
        public String getKey(NotificationInfo info) {
            // A package "com.textra" and a title "Ann" give "com.textra.Ann". With no title, every
            // notification of that package shares the bare package name.
            return info.getTitle() != null
                    ? info.getPackageName() + "." + info.getTitle().toString()
                    : info.getPackageName();
        }

        @Override
        public String getSubKey(NotificationInfo info) {
            // Null when there is no title, matching the package-only key.
            return info.getTitle() != null
                    ? info.getTitle().toString() : null;
        }

    }

}
