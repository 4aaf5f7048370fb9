/*
 * Adapts notifications from the package named in getPackageName to the shared AppRegistry
 * interfaces, and each getter hands out a fresh instance of one nested class per role. The
 * settings class answers behavior questions through an AppSettings built for that package. The key
 * format derives grouping keys from the notification title, and the message set keeps only the
 * latest notification as one message. Callers feed each NotificationInfo to update before reading
 * the message set, because getUnreadCount, getMessages and markAllRead all act on the message that
 * update builds. The actions class then posts, removes or delivers through FlyperService and
 * NotificationService.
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

public class GmailProvider implements AppRegistry.NotificationApp {

    @Override
    public String getPackageName() {
        return "com.google.android.gm";
    }

    @Override
    public AppRegistry.AppInfo getInfo() {
        return new GmailAppInfo();
    }

    @Override
    public AppRegistry.AppBehavior getBehavior() {
        return new GmailSettings();
    }

    /**
     * A new message set is returned on each call, so any state it keeps lasts only as long as the
     * caller holds that instance.
     */
    @Override
    public AppRegistry.MessageHandler getHandler() {
        return new GmailMessageSet();
    }

    @Override
    public AppRegistry.MessageNotifier getNotifier() {
        return new GmailActions();
    }

    @Override
    public AppRegistry.NotificationKeys getKeys() {
        return new GmailTitleFormat();
    }

    public static class GmailAppInfo implements AppRegistry.AppInfo {

        @Override
        public String getLabel(Context context) {
            // Label and icon both come from the installed package's application info as looked up
            // by AppResources.
            return AppResources.getLabel(context, AppResources.getAppInfo(context, "com.google.android.gm"));
        }

        @Override
        public boolean isDefault() {
            return false;
        }

        @Override
        public String getSummary(Context context) {
            return context.getString(R.string.notiflys_gmail);
        }

        @Override
        public boolean isHidden() {
            return false;
        }

        @Override
        public Drawable getIcon(Context context) {
            return AppResources.getIcon(context, AppResources.getAppInfo(context, "com.google.android.gm"));
        }
    }

    public static class GmailSettings implements AppRegistry.AppBehavior {

        @Override
        public boolean isCancel(Context context) {
            return getSettings(context).isCancel();
        }

        @Override
        public boolean shouldIgnore(Context context, NotificationInfo notification) {
            // Ignored when the notification has no wear reply. Otherwise it is ignored only when
            // isBlocked holds for its conversation, checked in the settings of the notification's
            // own app behavior.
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
         * Auto-closing is fixed on and grouping fixed off here, whatever the stored settings say.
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
            return AppIcon.create(context, getSettings(context).getColoring(1));
        }

        @Override
        public AppSettings getSettings(Context context) {
            return new AppSettings(context, "com.google.android.gm");
        }
    }

    public static class GmailTitleFormat implements AppRegistry.NotificationKeys {

        /**
         * With package "p" and title "Ann" the key is "p.Ann"; without a title it falls back to
         * the bare package name, so all untitled notifications share one key.
         */
        @Override
        public String getKey(NotificationInfo notificationInfo) {
            return notificationInfo.getTitle() != null
                    ? notificationInfo.getPackageName() + "." + notificationInfo.getTitle().toString()
                    : notificationInfo.getPackageName();
        }

        @Override
        public String getSubKey(NotificationInfo notificationInfo) {
            // The sub key is the title alone, or null when absent, matching the suffix that getKey
            // appends.
            return notificationInfo.getTitle() != null
                    ? notificationInfo.getTitle().toString()
                    : null;
        }
    }

    public static class GmailMessageSet implements AppRegistry.MessageHandler {

        /**
         * Last decoded icon; it is kept across updates whose icon string is null or empty.
         */
        private Bitmap avatar;

        private CharSequence title;

        /**
         * The only message this set holds; each update replaces it, so the unread count is 0 or 1.
         */
        private AppRegistry.Message latestMessage;

        @Override
        public void update(Context context, NotificationInfo n) {
            avatar = n.getNotificationIcon() != null && n.getNotificationIcon().length() != 0 ?
                    BitmapUtils.decode(n.getNotificationIcon()) : avatar;
            // The shown title is the conversation, not the notification title that the key format
            // uses.
            title = n.getConversation();

            // On Lollipop and later the expanded text becomes the body and the short text the
            // message title; older releases keep only the trimmed short text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Falls back from big text to plain text to an empty string, so bigText is never
                // null here.
                String bigText = n.getBigText() != null ? n.getBigText().toString() : n.getText() != null ? n.getText().toString() : "";
                bigText = bigText.trim();

                // The expanded text repeats the subject line first; strip it
                if (n.getText() != null) {
                    try {
                        if (bigText.startsWith(n.getText().toString())) {
                            // Example: text "Lunch" with big text "Lunch\nSee you at noon" leaves
                            // "See you at noon". Pattern.quote makes characters such as "?" in the
                            // subject match literally, and when no newline follows the subject
                            // nothing matches and the text stays whole.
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

        @Override
        public boolean canReply() {
            return false;
        }

        /**
         * Every update counts as a change because the single message is rebuilt each time.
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
            // Builds a new one-element list on each call through an anonymous ArrayList subclass
            // holding latestMessage.
            return new ArrayList<AppRegistry.Message>() {{
                add(latestMessage);
            }};
        }

        @Override
        public void markAllRead() {
            // Only the current message is flagged; the next update creates a fresh one, so the
            // count goes back to 1.
            latestMessage.setRead(true);
        }
    }

    public static class GmailActions implements AppRegistry.MessageNotifier {

        @Override
        public void post(Context context, NotificationInfo notificationInfo) {
            // With global grouping on, every notification of this package gets the same id from
            // the package name's hash and so shares one slot; otherwise the id is the hash of the
            // notification identifier.
            long id = new BasePreferences.GlobalSettings(context)
                    .isGrouping() ? "com.google.android.gm".hashCode() : notificationInfo.getIdentifier().hashCode();
            FlyperService.requestPost(context, FlyperService.class, id, notificationInfo);
        }

        @Override
        public void cancel(Context context, NotificationInfo notificationInfo) {
            // Removal is by package name, so it reaches whatever was posted for this package
            // whichever id post chose.
            FlyperService.requestRemovePackage(context, FlyperService.class,
                    notificationInfo.getPackageName());
        }

        @Override
        public void deliver(Context context, NotificationInfo notificationInfo) {
            // Delivery passes the whole notification to NotificationService.cancelNotifly, while
            // cancel works by package.
            NotificationService.cancelNotifly(context, notificationInfo);
        }
    }
}
