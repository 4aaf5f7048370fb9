/*
 * Adapts notifications from the package named in getPackageName to the AppRegistry interfaces, and
 * each getter returns a fresh instance of one nested class per role. The settings class reads an
 * AppSettings built for that package. The key format derives grouping keys from the title, and the
 * message set holds only the latest notification as one message. update must run before the
 * message set is read, since the unread count, message list and read marking all use the message
 * it builds. The actions class posts by a grouping-dependent id, removes by package, and delivers
 * through NotificationService.cancelNotifly.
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
import com.cydera.notifly.settings.BasePreferences.AppSettings;
import com.cydera.notifly.util.BitmapUtils;
import com.cydera.notifly.util.AppResources;
import com.cydera.ui.icon.AppIcon;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class InboxProvider implements AppRegistry.NotificationApp {

    @Override
    public String getPackageName() {
        return "com.google.android.apps.inbox";
    }

    @Override
    public AppRegistry.AppInfo getInfo() {
        return new InboxAppInfo();
    }

    @Override
    public AppRegistry.AppBehavior getBehavior() {
        return new InboxSettings();
    }

    @Override
    public AppRegistry.MessageHandler getHandler() {
        return new InboxMessageSet();
    }

    @Override
    public AppRegistry.MessageNotifier getNotifier() {
        return new InboxActions();
    }

    @Override
    public AppRegistry.NotificationKeys getKeys() {
        return new InboxTitleFormat();
    }

    public static class InboxAppInfo implements AppRegistry.AppInfo {

        @Override
        public String getLabel(Context context) {
            // Label and icon come from the installed package's application info as looked up by
            // AppResources.
            return AppResources.getLabel(context, AppResources.getAppInfo(context, "com.google.android.apps.inbox"));
        }

        @Override
        public boolean isDefault() {
            return true;
        }

        @Override
        public String getSummary(Context context) {
            return context.getString(R.string.notiflys_inbox);
        }

        @Override
        public boolean isHidden() {
            return false;
        }

        @Override
        public Drawable getIcon(Context context) {
            return AppResources.getIcon(context, AppResources.getAppInfo(context, "com.google.android.apps.inbox"));
        }
    }

    public static class InboxSettings implements AppRegistry.AppBehavior {

        @Override
        public boolean isCancel(Context context) {
            return getSettings(context).isCancel();
        }

        @Override
        public boolean shouldIgnore(Context context, NotificationInfo notification) {
            // Ignored when there is no wear reply. Otherwise it is ignored only when isBlocked
            // holds for the conversation in the notification's own app settings.
            return !notification.hasWearReply()
                    || notification.getApp().getBehavior().getSettings(context).isBlocked(notification.getConversation());
        }

        @Override
        public boolean isBinded(Context context) {
            return getSettings(context).isBinded();
        }

        @Override
        public boolean isDisabled(Context context) {
            return getSettings(context).isDisabled();
        }

        /**
         * Auto-closing is fixed on and grouping fixed off, whatever the stored settings say.
         */
        @Override
        public boolean isAutoClosable(Context context) {
            return true;
        }

        @Override
        public boolean isGroupable(Context context) {
            return false;
        }

        @Override
        public AppIcon buildAvatar(Context context) {
            return AppIcon.create(context, getSettings(context).getColoring(6));
        }

        @Override
        public AppSettings getSettings(Context context) {
            // A new AppSettings is built on each call, so every setting check reads it afresh.
            return new AppSettings(context, "com.google.android.apps.inbox");
        }
    }

    public static class InboxTitleFormat implements AppRegistry.NotificationKeys {

        @Override
        public String getKey(NotificationInfo notificationInfo) {
            // With package "p" and title "Ann" the key is "p.Ann"; with no title all notifications
            // share the bare package name as key.
            return notificationInfo.getTitle() != null
                    ? notificationInfo.getPackageName() + "." + notificationInfo.getTitle().toString()
                    : notificationInfo.getPackageName();
        }

        @Override
        public String getSubKey(NotificationInfo notificationInfo) {
            return notificationInfo.getTitle() != null
                    ? notificationInfo.getTitle().toString()
                    : null;
        }
    }

    public static class InboxMessageSet implements AppRegistry.MessageHandler {

        /**
         * Last decoded icon, kept when an update brings a null or empty icon string.
         */
        private Bitmap avatar;

        private CharSequence title;

        /**
         * Replaced on every update, so at most one message exists and the unread count is 0 or 1.
         */
        private AppRegistry.Message latestMessage;

        @Override
        public void update(Context context, NotificationInfo n) {
            avatar = n.getNotificationIcon() != null && n.getNotificationIcon().length() != 0 ?
                    BitmapUtils.decode(n.getNotificationIcon()) : avatar;
            // The display title is the conversation rather than the title used for keys.
            title = n.getConversation();

            // Lollipop and later use the expanded text as body and the short text as message
            // title; older releases keep only the trimmed short text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Falls back from big text to plain text to an empty string, so bigText is never
                // null.
                String bigText = n.getBigText() != null ? n.getBigText().toString() : n.getText() != null ? n.getText().toString() : "";
                bigText = bigText.trim();

                // The expanded text repeats the subject line first; strip it
                if (n.getText() != null) {
                    try {
                        if (bigText.startsWith(n.getText().toString())) {
                            // Example: text "Invoice (2)" with big text "Invoice (2)\nPlease pay"
                            // leaves "Please pay"; Pattern.quote makes the parentheses match
                            // literally. With no newline after the subject nothing matches and the
                            // text stays whole.
                            bigText = bigText.replaceFirst(Pattern.quote(n.getText().toString() + "\n"), "");
                        }
                    } catch (Exception e) {

                    }
                }

                latestMessage = new AppRegistry.Message()
                        .setTimestamp(n.getPostTime())
                        .setTitle(n.getText())
                        .setText(bigText);
            } else {
                String subject = n.getText() != null ? n.getText().toString().trim() : "";

                latestMessage = new AppRegistry.Message()
                        .setTimestamp(n.getPostTime())
                        .setText(subject);
            }
        }

        @Override
        public void reply(Context context, CharSequence message) {

        }

        /**
         * Replies are not offered, and reply leaves the set unchanged.
         */
        @Override
        public boolean canReply() {
            return false;
        }

        /**
         * Every update counts as a change because the message is rebuilt each time.
         */
        @Override
        public boolean isChanged() {
            return true;
        }

        @Override
        public int getUnreadCount() {
            return latestMessage.isRead() ? 0 : 1;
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
            // Returns a new one-element list per call, built by an anonymous ArrayList subclass
            // holding latestMessage.
            return new ArrayList<AppRegistry.Message>() {{
                add(latestMessage);
            }};
        }

        @Override
        public void markAllRead() {
            // Flags only the current message; the next update brings a fresh one and the count
            // returns to 1.
            latestMessage.setRead(true);
        }
    }

    public static class InboxActions implements AppRegistry.MessageNotifier {

        @Override
        public void post(Context context, NotificationInfo notificationInfo) {
            // With global grouping on, all notifications of this package share the id from the
            // package name's hash; otherwise each uses the hash of its identifier.
            long id = new BasePreferences.GlobalSettings(context)
                    .isGrouping() ? "com.google.android.apps.inbox".hashCode() : notificationInfo.getIdentifier().hashCode();
            FlyperService.requestPost(context, FlyperService.class, id, notificationInfo);
        }

        @Override
        public void cancel(Context context, NotificationInfo notificationInfo) {
            // Removal is by package name, reaching whatever this package posted regardless of the
            // id used.
            FlyperService.requestRemovePackage(context, FlyperService.class,
                    notificationInfo.getPackageName());
        }

        @Override
        public void deliver(Context context, NotificationInfo notificationInfo) {
            NotificationService.cancelNotifly(context, notificationInfo);
        }
    }
}
