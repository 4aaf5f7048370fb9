/*
 * Adapts notifications from the messaging app whose package is PACKAGE_NAME to the AppRegistry
 * interfaces. Each getter builds a new helper. MessageParser appends one message per update from
 * the notification text, with any sender prefix cut off, and uses the conversation as its title.
 * TitleFormatter keys conversations by the sender before the first ": " in the text, falling back
 * to the title and then to the package name. ServiceLauncherImpl posts and removes through
 * FlyperService under an id that depends on the grouping setting.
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

public class TextPlusAppProvider implements AppRegistry.NotificationApp {

    /**
     * Used for the label and icon lookups, the settings key and the shared notification id when
     * grouping is on.
     */
    public static final String PACKAGE_NAME = "com.gogii.textplus";

    @Override
    public String getPackageName() {
        return PACKAGE_NAME;
    }

    @Override
    public AppRegistry.AppInfo getInfo() {
        return new AppInfo();
    }

    @Override
    public AppRegistry.AppBehavior getBehavior() {
        return new PreferenceChecker();
    }

    @Override
    public AppRegistry.MessageHandler getHandler() {
        return new MessageParser();
    }

    @Override
    public AppRegistry.MessageNotifier getNotifier() {
        return new ServiceLauncherImpl();
    }

    @Override
    public AppRegistry.NotificationKeys getKeys() {
        return new TitleFormatter();
    }

    public static class AppInfo implements AppRegistry.AppInfo {

        @Override
        public String getLabel(Context context) {
            return AppResources.getLabel(context, AppResources.getAppInfo(context, PACKAGE_NAME));
        }

        @Override
        public boolean isDefault() {
            return false;
        }

        @Override
        public String getSummary(Context context) {
            return context.getString(R.string.notiflys_textplus);
        }

        @Override
        public boolean isHidden() {
            return false;
        }

        @Override
        public Drawable getIcon(Context context) {
            return AppResources.getIcon(context, AppResources.getAppInfo(context, PACKAGE_NAME));
        }
    }

    public static class PreferenceChecker implements AppRegistry.AppBehavior {

        @Override
        public boolean isCancel(Context context) {
            return getSettings(context).isCancel();
        }

        @Override
        public boolean shouldIgnore(Context context, NotificationInfo info) {
            // A notification is ignored whenever hasWearReply is false; with a wear reply it is
            // still ignored if its conversation is blocked. The settings come through
            // info.getApp(), so they belong to the app the info names.
            return !info.hasWearReply() || info.getApp().getBehavior().getSettings(context)
                    .isBlocked(info.getConversation());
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
            return false;
        }

        @Override
        public AppIcon buildAvatar(Context context) {
            return AppIcon.create(
                    context, getSettings(context).getColoring(10));
        }

        @Override
        public BasePreferences.AppSettings getSettings(Context context) {
            // A new AppSettings keyed by PACKAGE_NAME is built on every call; nothing is cached in
            // this class.
            return new BasePreferences.AppSettings(context, PACKAGE_NAME);
        }
    }

    public static class MessageParser implements AppRegistry.MessageHandler {

        /**
         * Only grows: update appends, nothing here removes, and getMessages returns this same
         * list.
         */
        private ArrayList<AppRegistry.Message> messages;
        private CharSequence title;

        private Bitmap avatar;

        private boolean hasChanged;

        public MessageParser() {
            this.messages = new ArrayList<>();
        }

        @Override
        public void update(Context context, NotificationInfo info) {
            // A null or empty icon keeps the last decoded avatar instead of clearing it.
            this.avatar = (info.getNotificationIcon() != null && info.getNotificationIcon().length() != 0) ?
                    BitmapUtils.decode(info.getNotificationIcon()) : this.avatar;

            // The conversation, not the notification title, is used as the title.
            this.title = info.getConversation();

            int previous = this.messages != null ? this.messages.size() : 0;

            // Drop the "sender: " prefix from the text
            if (info.getText() != null) {
                // All after the first ": " is kept. "Bob: hi: there" yields "hi: there"; the sender part
                // is dropped from the message.
                if (info.getText().toString().contains(": ") &&
                        info.getText().toString().split(": ").length >= 2) {
                    this.messages.add(new AppRegistry.Message().setTimestamp(info.getPostTime())
                            .setText(info.getText().toString().split(": ", 2)[1]));
                } else {
                    // A text without ": ", or one like "Bob: " that splits to one element, is kept
                    // whole.
                    this.messages.add(new AppRegistry.Message().setTimestamp(info.getPostTime())
                            .setText(info.getText()));
                }
            }

            // Every non-null text appends, even a repeat of the last one, so hasChanged is true
            // exactly when getText was non-null.
            this.hasChanged = previous != this.messages.size();
        }

        @Override
        public void reply(Context context, CharSequence message) {

        }

        @Override
        public boolean canReply() {
            return true;
        }

        @Override
        public boolean isChanged() {
            return this.hasChanged;
        }

        @Override
        public int getUnreadCount() {
            // Messages stay in the list, so this counts every message not marked read since the
            // parser was created.
            int count = 0;

            for (AppRegistry.Message message : this.messages) {
                count = message.isRead() ? count : count + 1;
            }

            return count;
        }

        @Override
        public Bitmap getIcon() {
            return this.avatar;
        }

        @Override
        public CharSequence getTitle() {
            return this.title;
        }

        @Override
        public List<AppRegistry.Message> getMessages() {
            return this.messages;
        }

        @Override
        public void markAllRead() {
            for (AppRegistry.Message message : this.messages) {
                message.setRead(true);
            }
        }
    }

    public static class ServiceLauncherImpl implements AppRegistry.MessageNotifier {

        @Override
        public void post(Context context, NotificationInfo info) {
            // With grouping on, every notification of this package shares one id from
            // PACKAGE_NAME's hash; otherwise each identifier gets its own. post and cancel compute
            // the id the same way, so a cancel reaches what post put up.
            long identifier = new BasePreferences.GlobalSettings(context).isGrouping() ?
                    PACKAGE_NAME.hashCode() : info.getIdentifier().hashCode();

            FlyperService.requestPost(context, FlyperService.class, identifier, info);
        }

        @Override
        public void cancel(Context context, NotificationInfo info) {
            long identifier = new BasePreferences.GlobalSettings(context).isGrouping() ?
                    PACKAGE_NAME.hashCode() : info.getIdentifier().hashCode();

            FlyperService.requestRemove(context, FlyperService.class, identifier);
        }

        @Override
        public void deliver(Context context, NotificationInfo info) {
            // The whole info is handed to cancelNotifly rather than just the package name.
            NotificationService.cancelNotifly(context, info);
        }
    }

    public static class TitleFormatter implements AppRegistry.NotificationKeys {

        @Override
        public String getKey(NotificationInfo info) {
            // Prefers the sender before the first ": " in the text, then the title, then the bare
            // package name. A text "Bob: hi" gives the package name plus ".Bob" whatever the
            // title. Only contains is checked here, so "Bob: " also yields sender "Bob", though
            // update keeps that text whole.
            return info.getText() != null && info.getText().toString().contains(": ") ?
                    info.getPackageName() + "." + info.getText().toString()
                            .split(": ")[0] : info.getTitle() != null ?
                    info.getPackageName() + "." + info.getTitle()
                            .toString() : info.getPackageName();
        }

        @Override
        public String getSubKey(NotificationInfo info) {
            // Same order of choices as getKey without the package prefix; null when there is
            // neither a sender prefix nor a title.
            return info.getText() != null && info.getText().toString().contains(": ") ?
                    info.getText().toString()
                            .split(": ")[0] : info.getTitle() != null ?
                    info.getTitle().toString() : null;
        }
    }

}
