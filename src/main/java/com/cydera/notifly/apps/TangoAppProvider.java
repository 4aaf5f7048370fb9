/*
 * Adapts notifications from the messaging app whose package is PACKAGE_NAME to the AppRegistry
 * interfaces. Each getter builds a new helper: AppInfo and PreferenceChecker answer from the
 * installed package and its per-package settings, TitleFormatter turns the title into the
 * conversation key, MessageParser rebuilds the message list on each update and records whether it
 * changed, and ServiceLauncherImpl posts or removes through FlyperService. MessageParser is the
 * only helper with state, and getHandler returns a new one on each call, so change detection needs
 * the same instance across updates.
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

public class TangoAppProvider implements AppRegistry.NotificationApp {

    /**
     * Used for the label and icon lookups, the settings key and the shared notification id when
     * grouping is on.
     */
    public static final String PACKAGE_NAME = "com.sgiggle.production";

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
            // Label and icon both resolve this package's application info by PACKAGE_NAME at call
            // time.
            return AppResources.getLabel(context, AppResources.getAppInfo(context, PACKAGE_NAME));
        }

        @Override
        public boolean isDefault() {
            return false;
        }

        @Override
        public String getSummary(Context context) {
            return context.getString(R.string.notiflys_tango);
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
            // info.getApp(), so they belong to the app the info names rather than to getSettings
            // here.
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
                    context, getSettings(context).getColoring(16));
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
         * Rebuilt from scratch on each update; getMessages hands out this same list, so a caller
         * holding it sees later updates.
         */
        private ArrayList<AppRegistry.Message> messages;
        private CharSequence title;

        /**
         * Kept from the previous update when a notification comes without an icon.
         */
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

            this.title = info.getTitle();

            // The old messages are copied before the list is cleared, so hasChanged compares each
            // sender and text with the new ones.
            ArrayList<AppRegistry.Message> previous = new ArrayList<>(this.messages);
            this.messages.clear();

            // Sender and text are separated by two spaces
            if (info.getTextLines() != null) {
                // Text lines win over the single text: getText is read only when getTextLines
                // returns null, and an empty lines array yields no messages at all.
                for (CharSequence text : info.getTextLines()) {
                    // A null line is skipped and the rest are still added.
                    if (text == null) continue;
                    // Splitting on two spaces cuts at the first occurrence only. For example,
                    // "Ann  hi  there" gives sender "Ann" and text "hi  there".
                    if (text.toString().contains("  ") &&
                            text.toString().split("  ").length >= 2) {
                        // The length check rejects a line holding only a sender and the separator:
                        // "Ann  " splits to one element and falls to the sender-less branch, while
                        // "  hi" splits into "" and "hi" and gets an empty sender.
                        this.messages.add(new AppRegistry.Message().setTimestamp(info.getPostTime())
                                .setSender(text.toString().split("  ")[0])
                                .setText(text.toString().split("  ", 2)[1]));
                    } else {
                        // The whole line, still a CharSequence, becomes the text of a message with
                        // no sender.
                        this.messages.add(
                                new AppRegistry.Message().setTimestamp(info.getPostTime())
                                        .setText(text));
                    }
                }
            } else if (info.getText() != null) {
                if (info.getText().toString().contains("  ") &&
                        info.getText().toString().split("  ").length >= 2) {
                    // The single text follows the same two-space rule as each line above.
                    this.messages.add(new AppRegistry.Message().setTimestamp(info.getPostTime())
                            .setSender(info.getText().toString().split("  ")[0])
                            .setText(info.getText().toString().split("  ", 2)[1]));
                } else {
                    this.messages.add(new AppRegistry.Message().setTimestamp(info.getPostTime())
                            .setText(info.getText()));
                }
            }

            // A size difference alone marks a change; otherwise the loop compares position by
            // position and stops at the first mismatch. A null sender concatenates as "null" on
            // both sides, so two sender-less messages compare by text only.
            this.hasChanged = previous.size() != this.messages.size();
            for (int i = 0; !this.hasChanged && i < previous.size(); i++)
                this.hasChanged = !(previous.get(i).getSender() + "" + previous.get(i).getText())
                        .equals(this.messages.get(i).getSender() + "" + this.messages.get(i).getText());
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
            // Each update replaces every Message object, so read marks set by markAllRead apply
            // only to the objects in the list at that time.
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
            // The whole info is handed to cancelNotifly, unlike a call that takes only a package
            // name.
            NotificationService.cancelNotifly(context, info);
        }
    }

    public static class TitleFormatter implements AppRegistry.NotificationKeys {

        @Override
        public String getKey(NotificationInfo info) {
            // For a title "Ann" the key is the info's package name plus ".Ann"; without a title
            // every notification from the package shares the bare package name as its key.
            return info.getTitle() != null ?
                    info.getPackageName() + "." + info.getTitle().toString() :
                    info.getPackageName();
        }

        @Override
        public String getSubKey(NotificationInfo info) {
            // The sub key is the raw title, or null when there is none.
            return info.getTitle() != null ? info.getTitle().toString() : null;
        }
    }

}
