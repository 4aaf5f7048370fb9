/*
 * Adapts notifications from the package com.kakao.talk into the app's conversation model through
 * the AppRegistry.NotificationApp interface. Each getter on KakaoHandler builds a fresh helper:
 * KakaoAppInfo reads the installed package's label and icon, KakaoSettings decides whether a
 * notification is dropped and reads per-app preferences, KakaoKeyResolver derives the keys that
 * group notifications, KakaoConversation collects messages from successive notifications, and
 * KakaoNotifier posts or removes the combined view through FlyperService. Because every getter
 * returns a new object, a KakaoConversation keeps its messages only as long as the caller holds
 * that instance.
 */
package com.cydera.notifly.apps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.cydera.notifly.R;
import com.cydera.notifly.flyper.service.FlyperService;
import com.cydera.notifly.model.NotificationInfo;
import com.cydera.notifly.service.NotificationService;
import com.cydera.notifly.settings.BasePreferences.AppSettings;
import com.cydera.notifly.settings.BasePreferences.GlobalSettings;
import com.cydera.notifly.util.AppResources;
import com.cydera.notifly.util.BitmapUtils;
import com.cydera.ui.icon.AppIcon;

import java.util.ArrayList;
import java.util.List;

public class KakaoHandler implements AppRegistry.NotificationApp {
    @Override
    public String getPackageName() { return "com.kakao.talk"; }

    @Override
    public AppRegistry.AppInfo getInfo() { return new KakaoAppInfo(); }

    @Override
    public AppRegistry.AppBehavior getBehavior() { return new KakaoSettings(); }

    /**
     * Returns a new, empty KakaoConversation on every call, so messages and the changed flag are
     * never shared between two callers.
     */
    @Override
    public AppRegistry.MessageHandler getHandler() { return new KakaoConversation(); }

    @Override
    public AppRegistry.MessageNotifier getNotifier() { return new KakaoNotifier(); }

    @Override
    public AppRegistry.NotificationKeys getKeys() { return new KakaoKeyResolver(); }

    public static class KakaoAppInfo implements AppRegistry.AppInfo {
        @Override
        public String getLabel(@NonNull Context context) {
            // The package is looked up again on each call; nothing is cached in this object.
            return AppResources.getLabel(context, AppResources.getAppInfo(context, "com.kakao.talk"));
        }

        @Override
        public Drawable getIcon(@NonNull Context context) {
            return AppResources.getIcon(context, AppResources.getAppInfo(context, "com.kakao.talk"));
        }

        @Override
        public String getSummary(@NonNull Context context) {
            return context.getString(R.string.notiflys_kakao);
        }

        @Override
        public boolean isDefault() {
            // Default is true here, while LineAppInfo and MessengerAppInfo in the same package
            // return false.
            return true;
        }

        @Override
        public boolean isHidden() {
            return false;
        }
    }

    public static class KakaoSettings implements AppRegistry.AppBehavior {
        @Override
        public boolean isCancel(@NonNull Context context) {
            // Each preference getter goes through getSettings, which builds a new AppSettings, so
            // the stored values are read fresh on every call.
            return getSettings(context).isCancel();
        }

        @Override
        public boolean shouldIgnore(@NonNull Context context, NotificationInfo n) {
            // Notifications without a wear reply are always ignored. Those with one are ignored only
            // when the app's per-conversation setting reports isBlocked for that conversation.
            if (n.hasWearReply())
                return n.getApp().getBehavior().getSettings(context).isBlocked(n.getConversation());
            return true;
        }

        @Override
        public boolean isBinded(@NonNull Context context) {
            return getSettings(context).isBinded();
        }

        @Override
        public boolean isDisabled(@NonNull Context context) {
            return getSettings(context).isDisabled();
        }

        @Override
        public boolean isAutoClosable(@NonNull Context context) {
            // Fixed to true whatever the stored settings say, as is isGroupable below; the context
            // is not used.
            return true;
        }

        @Override
        public boolean isGroupable(@NonNull Context context) {
            return true;
        }

        @NonNull
        @Override
        public AppIcon buildAvatar(@NonNull Context context) {
            // The avatar colour comes from the stored settings through getColoring, here with 14;
            // LineSettings passes 11 and MessengerSettings passes 5.
            return AppIcon.create(context, getSettings(context).getColoring(14));
        }

        @NonNull
        @Override
        public AppSettings getSettings(@NonNull Context context) {
            // A new AppSettings keyed by the package name is created per call, so a caller needing
            // several values builds one each time.
            return new AppSettings(context, "com.kakao.talk");
        }
    }

    public static class KakaoNotifier implements AppRegistry.MessageNotifier {
        @Override
        public void post(@NonNull Context context, @NonNull NotificationInfo notification) {
            final boolean grouping = new GlobalSettings(context).isGrouping();
            // With global grouping on, every notification from this package gets the same id, the
            // hash of the package name, so all of them share one posted entry; with grouping off,
            // each notification identifier hashes to its own id. The int hash widens to long
            // unchanged.
            final long identifier = grouping ? "com.kakao.talk".hashCode() : notification.getIdentifier().hashCode();

            FlyperService.requestPost(context, FlyperService.class, identifier, notification);
        }

        @Override
        public void cancel(@NonNull Context context, @NonNull NotificationInfo notification) {
            // Must derive the id exactly as post does, reading the grouping setting again; if that
            // setting changes between post and cancel, the two ids no longer match.
            long identifier = new GlobalSettings(context).isGrouping() ? "com.kakao.talk".hashCode() : notification.getIdentifier().hashCode();
            FlyperService.requestRemove(context, FlyperService.class, identifier);
        }

        @Override
        public void deliver(@NonNull Context context, @NonNull NotificationInfo notification) {
            // Delivery only hands the notification's package name to
            // NotificationService.cancelPackage; nothing is posted or removed through
            // FlyperService here.
            NotificationService.cancelPackage(context, notification.getPackageName());
        }
    }

    public static class KakaoConversation implements AppRegistry.MessageHandler {

        /**
         * Written only by update: true when that call appended a message. reply leaves it
         * unchanged.
         */
        private boolean changed;

        private Bitmap largeIcon;

        private CharSequence title;

        /**
         * Messages in arrival order; no code in this class reassigns the field, so the null check
         * in update always finds a list.
         */
        private ArrayList<AppRegistry.Message> messages = new ArrayList<>();

        @Override
        public void update(@NonNull Context context, @NonNull NotificationInfo latest) {
            // A null or empty icon string keeps the previous bitmap instead of clearing it.
            if (latest.getNotificationIcon() != null && latest.getNotificationIcon().length() != 0) {
                largeIcon = BitmapUtils.decode(latest.getNotificationIcon());
            }

            // The title is overwritten on every update, even with null, unlike the icon.
            title = latest.getTitle();
            int size = messages != null ? messages.size() : 0;

            // Split at the first separator only: "Ann  hi  there" gives sender "Ann" and text
            // "hi  there". "Ann  " splits to ["Ann"] because trailing empties are dropped, so it takes
            // the plain-text branch.
            if (latest.getText() != null) {
                // Text may come as "sender  message", separated by two spaces
                if (latest.getText().toString().contains("  ") &&
                        latest.getText().toString().split("  ").length >= 2) {
                    // No de-duplication: the same text delivered twice becomes two messages, each
                    // with its own post time.
                    messages.add(new AppRegistry.Message()
                            .setTimestamp(latest.getPostTime())
                            .setSender(latest.getText().toString().split("  ")[0])
                            .setText(latest.getText().toString().split("  ", 2)[1])
                    );
                } else {
                    // Plain-text messages carry no sender.
                    messages.add(new AppRegistry.Message()
                            .setTimestamp(latest.getPostTime())
                            .setText(latest.getText())
                    );
                }
            }

            // Compares the count before and after; with 3 messages and a non-null text, 3 against
            // 4 gives true, while a null text adds nothing and gives false.
            changed = size != messages.size();
        }

        @Override
        public void reply(@NonNull Context context, CharSequence message) {
            // Replies are appended with the current time but do not set changed, so isChanged
            // still reports the last update.
            messages.add(new AppRegistry.Message()
                    .setOutgoing(true)
                    .setTimestamp(System.currentTimeMillis())
                    .setSender(context.getString(R.string.you))
                    .setText(message));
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
            // Walks the whole list and counts messages whose read flag is false.
            int count = 0;

            for (AppRegistry.Message message : messages) {
                if (!message.isRead()) {
                    count++;
                }
            }

            return count;
        }

        @Override
        public Bitmap getIcon() {
            return largeIcon;
        }

        @Override
        public CharSequence getTitle() {
            return title;
        }

        @NonNull
        @Override
        public List<AppRegistry.Message> getMessages() {
            // Returns the live backing list, so a caller that edits it changes this conversation's
            // state.
            return messages;
        }

        @Override
        public void markAllRead() {
            // After this, getUnreadCount returns 0 for every message currently held.
            for (AppRegistry.Message message : messages) {
                message.setRead(true);
            }
        }
    }

    public static class KakaoKeyResolver implements AppRegistry.NotificationKeys {
        @Override
        public String getKey(@NonNull NotificationInfo notification) {
            // Title "Ann" gives "com.kakao.talk.Ann"; a null title falls back to the bare package
            // name, so all untitled notifications share one key.
            return notification.getTitle() != null ? notification.getPackageName() + "." + notification.getTitle().toString() : notification.getPackageName();
        }


        @Override
        public String getSubKey(@NonNull NotificationInfo notification) {
            // The sub-key is the title alone, or null when there is none; with a title, getKey is
            // the package name, a dot and this value.
            return notification.getTitle() != null ? notification.getTitle().toString() : null;
        }
    }
}
