/*
 * Turns notifications from the package "com.cloudmagic.mail" into the registry's parts: label and
 * icon lookup, settings-driven behavior, a key builder, a message handler and a notifier. Each
 * getter on the provider returns a new object, so these parts share no state. Only the message
 * handler keeps state, and it holds just the latest notification as one message with a subject and
 * a body. update must run before markAllRead or getUnreadCount, because the single entry is set
 * only there. Replies are not supported, and cancelling removes every bubble of the package at
 * once.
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
import java.util.List;

public class CloudMagicProvider implements AppRegistry.NotificationApp {

    @Override
    public String getPackageName() {
        return "com.cloudmagic.mail";
    }

    /**
     * Each call builds a fresh object; nothing is cached between calls.
     */
    @Override
    public AppRegistry.AppInfo getInfo() {
        return new CloudMagicInfo();
    }

    @Override
    public AppRegistry.AppBehavior getBehavior() {
        return new CloudMagicAvailability();
    }

    @Override
    public AppRegistry.MessageHandler getHandler() {
        return new CloudMagicMessages();
    }

    @Override
    public AppRegistry.MessageNotifier getNotifier() {
        return new CloudMagicActions();
    }

    @Override
    public AppRegistry.NotificationKeys getKeys() {
        return new CloudMagicTags();
    }

    public static class CloudMagicInfo implements AppRegistry.AppInfo {

        @Override
        public String getLabel(final Context context) {
            return AppResources.getLabel(context, AppResources.getAppInfo(context, "com.cloudmagic.mail"));
        }

        @Override
        public Drawable getIcon(final Context context) {
            return AppResources.getIcon(context, AppResources.getAppInfo(context, "com.cloudmagic.mail"));
        }

        @Override
        public String getSummary(final Context context) {
            return context.getString(R.string.notiflys_cloudmagic);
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

    public static class CloudMagicAvailability implements AppRegistry.AppBehavior {

        /**
         * A new settings object bound to this package is built on every call, and the other
         * behavior methods read through it each time.
         */
        @Override
        public BasePreferences.AppSettings getSettings(final Context context) {
            return new BasePreferences.AppSettings(context, "com.cloudmagic.mail");
        }

        @Override
        public AppIcon buildAvatar(final Context context) {
            return AppIcon.create(context, getSettings(context).getColoring(5));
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
            return false;
        }
    }

    public static class CloudMagicTags implements AppRegistry.NotificationKeys {

        /**
         * The key joins the posting package name, a dot and the title, so each title gets its own
         * key. A null title falls back to the package name alone. For example, title "Ann" from
         * package p gives "p.Ann".
         */
        @Override
        public String getKey(NotificationInfo info) {
            return info.getTitle() != null ? info.getPackageName() + "." + info.getTitle().toString() : info.getPackageName();
        }

        /**
         * The sub key is the title alone, or null when there is none, matching the part that
         * getKey appends after the dot.
         */
        @Override
        public String getSubKey(NotificationInfo info) {
            return info.getTitle() != null ? info.getTitle().toString() : null;
        }
    }

    /**
     * Keeps only the latest notification as one message; each update replaces it instead of adding
     * to a history.
     */
    public static class CloudMagicMessages implements AppRegistry.MessageHandler {

        /**
         * The last decoded icon; it survives updates whose notification carries no icon.
         */
        private Bitmap avatar;
        private CharSequence title;
        private AppRegistry.Message entry;

        @Override
        public void update(final Context context, final NotificationInfo info) {
            // A null or empty icon string keeps the previous bitmap instead of clearing it.
            this.avatar = (info.getNotificationIcon() == null || info.getNotificationIcon().length() == 0) ? avatar : BitmapUtils.decode(info.getNotificationIcon());
            this.title = info.getTitle();
            // On API 21 and up, the subject is the plain text when present, else the part of the
            // big text before "\n--\n". For example, no plain text and big text "Hi\n--\nSee you"
            // gives subject "Hi" and body "See you".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The big text holds the subject and the body separated by "\n--\n"
                CharSequence subject = info.getText() != null ? info.getText()
                        : info.getBigText() != null ? info.getBigText().toString().contains("\n--\n") && info.getBigText().toString().split("\n--\n").length >= 2 ? info.getBigText().toString().split("\n--\n")[0] : null : null;
                // With plain text present, the body is piece [1] of the big text split on "  -  ",
                // or the whole big text if that split fails. Without plain text, the same is done
                // with "\n--\n". Only piece [1] is kept, so "a\n--\nb\n--\nc" gives body "b".
                // split drops trailing empty strings, so "a\n--\n" has one piece and the whole big
                // text is used.
                CharSequence body = info.getText() != null ? info.getBigText() != null ? info.getBigText().toString().contains("  -  ") && info.getBigText().toString().split("  -  ").length >= 2 ? info.getBigText().toString().split("  -  ")[1] : info.getBigText() : null : info.getBigText() != null ? info.getBigText().toString().contains("\n--\n") && info.getBigText().toString().split("\n--\n").length >= 2 ? info.getBigText().toString().split("\n--\n")[1] : info.getBigText() : null;
                // A new Message is built each time, so a read flag set on the previous entry is
                // not carried over.
                this.entry = new AppRegistry.Message().setTimestamp(info.getPostTime()).setTitle(subject).setText(body);
            } else {
                // The text holds the subject and the body separated by "  -  "
                CharSequence subject = info.getText() != null ? info.getText().toString().contains("  -  ") && info.getText().toString().split("  -  ").length >= 2 ? info.getText().toString().split("  -  ")[0] : null : null;
                // Text "Hi  -  See you" gives subject "Hi" and body "See you". Text without the
                // separator becomes the body with a null subject, and null text leaves both null.
                CharSequence body = info.getText() != null ? info.getText().toString().contains("  -  ") && info.getText().toString().split("  -  ").length >= 2 ? (info.getText().toString().split("  -  ")[1]) : info.getText() : null;
                this.entry = new AppRegistry.Message().setTimestamp(info.getPostTime()).setTitle(subject).setText(body);
            }
        }

        /**
         * Does nothing; canReply returns false for this handler.
         */
        @Override
        public void reply(Context context, CharSequence reply) {

        }

        /**
         * Needs a prior update, since entry is only assigned there.
         */
        @Override
        public void markAllRead() {
            entry.setRead(true);
        }

        @Override
        public boolean canReply() {
            return false;
        }

        /**
         * Every update counts as a change; no comparison with the previous entry is made.
         */
        @Override
        public boolean isChanged() {
            return true;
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
            // An anonymous ArrayList subclass holding just the current entry, so the list has
            // exactly one element.
            return new ArrayList<AppRegistry.Message>() {{
                add(entry);
            }};
        }

        @Override
        public int getUnreadCount() {
            // Either 0 or 1, since there is only one entry.
            return entry.isRead() ? 0 : 1;
        }
    }

    public static class CloudMagicActions implements AppRegistry.MessageNotifier {

        @Override
        public void post(final Context context, final NotificationInfo info) {
            // One bubble per app when grouping by app is on, else one per conversation
            long id = new BasePreferences.GlobalSettings(context).isGrouping() ? "com.cloudmagic.mail".hashCode() : info.getIdentifier().hashCode();
            // The id is a String hashCode widened to long, so it only takes int values.
            FlyperService.requestPost(context, FlyperService.class, id, info);
        }

        @Override
        public void cancel(final Context context, final NotificationInfo info) {
            // Removes every bubble of the package in one call, so it needs none of the
            // per-notification id logic used in post.
            FlyperService.requestRemovePackage(context, FlyperService.class, info.getPackageName());
        }

        @Override
        public void deliver(final Context context, final NotificationInfo info) {
            NotificationService.cancelNotifly(context, info);
        }
    }
}
