/*
 * Central lookup of the supported apps, plus the contracts each app provider fills in. A static
 * map ties a package name to one NotificationApp, which hands out separate objects for display
 * info, behaviour and settings, per-conversation message state, posting and cancelling, and
 * grouping keys. NotificationHolder binds a notification to its app, a MessageHandler and a reply
 * action, and keeps the handler across later notifications so message history can build up.
 * Message is the plain record that handlers build and return.
 */
package com.cydera.notifly.apps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.cydera.notifly.model.NotificationInfo;
import com.cydera.notifly.model.NotificationInfo.NotificationAction;
import com.cydera.notifly.settings.BasePreferences.AppSettings;
import com.cydera.ui.icon.AppIcon;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class AppRegistry {

    /**
     * Built once when the class loads. Each package maps to a single provider instance, so every
     * lookup returns that same instance.
     */
    private static final HashMap<String, NotificationApp> appsByPackage = new HashMap<String, NotificationApp>() {{
        put("com.cydera.notifly", new NotiflyProfile());
        put("org.telegram.messenger", new TelegramAppProvider());
        put("com.whatsapp", new WhatsAppProvider());
        put("com.google.android.apps.messaging", new MessengerHandler());
        put("com.facebook.orca", new FacebookApp());
        put("jp.naver.line.android", new LineHandler());
        put("org.telegram.plus", new TelegramPlusProvider());
        put("com.sgiggle.production", new TangoAppProvider());
        put("com.skype.raider", new SkypeProfile());
        put("com.Slack", new SlackProfile());
        put("com.kakao.talk", new KakaoHandler());
        put("com.twitter.android", new TwitterRule());
        put("com.google.android.talk", new HangoutsProvider());
        put("com.textra", new TextraRule());
        put("com.p1.chompsms", new ChompSmsApp());
        put("com.google.android.gm", new GmailProvider());
        put("com.google.android.apps.inbox", new InboxProvider());
        put("com.groupme.android", new GroupMeProvider());
        put("ch.threema.app", new ThreemaRule());
        put("com.gogii.textplus", new TextPlusAppProvider());
        put("com.moez.QKSMS", new QksmsProvider());
        put("com.vkontakte.android", new VkProvider());
        put("com.cloudmagic.mail", new CloudMagicProvider());
        put("rpkandrodev.yaata", new YaataProvider());
    }};

    public static NotificationApp forPackage(String packageName) {
        // Null and unknown package names both give null, so callers must check the result before
        // using it.
        return packageName == null ? null : appsByPackage.get(packageName);
    }

    /**
     * Both this method and apps return live views of the map, not copies, so removing through them
     * would change the registry.
     */
    public static Collection<String> packageNames() {
        return appsByPackage.keySet();
    }

    public static Collection<NotificationApp> apps() {
        return appsByPackage.values();
    }

    /**
     * Carries a notification together with the handler and reply action used to process its
     * conversation.
     */
    public static class NotificationHolder {

        private NotificationInfo notification;
        private NotificationAction action;
        private MessageHandler handler;
        private NotificationApp app;


        /**
         * A null argument changes nothing. The app is replaced on every call, but the handler is
         * fetched only on the first call and then kept, so the state it gathered survives later
         * updates. The action is replaced only when the new notification has a wear reply action:
         * after one notification with action A and one with none, getAction still returns A.
         */
        public NotificationHolder setNotification(NotificationInfo notification) {
            if (notification != null) {
                this.notification = notification;
                this.app = notification.getApp();

                this.handler = this.handler == null ? notification.getApp().getHandler() : this.handler;
                this.action = notification.getWearReplyAction() != null ? notification.getWearReplyAction() : this.action;
            }

            return this;
        }

        public NotificationInfo getNotification() {
            return notification;
        }

        public NotificationAction getAction() {
            return action;
        }

        public MessageHandler getHandler() {
            return handler;
        }

        public NotificationApp getApp() {
            return app;
        }
    }

    /**
     * Entry point for one app's support. ChompSmsApp and FacebookApp build a fresh part object on
     * every getter call, so state lives only in whichever handler a caller keeps.
     */
    public interface NotificationApp {

        String getPackageName();

        AppInfo getInfo();

        AppBehavior getBehavior();

        MessageHandler getHandler();

        MessageNotifier getNotifier();

        NotificationKeys getKeys();

    }

    public interface AppInfo {

        boolean isDefault();

        String getLabel(Context context);

        boolean isHidden();

        String getSummary(Context context);

        Drawable getIcon(Context context);

    }

    public interface AppBehavior {

        boolean isCancel(Context context);

        boolean shouldIgnore(Context context, NotificationInfo notification);

        boolean isBinded(Context context);

        boolean isDisabled(Context context);

        boolean isAutoClosable(Context context);

        boolean isGroupable(Context context);

        AppIcon buildAvatar(Context context);

        AppSettings getSettings(Context context);
    }


    /**
     * Holds state per conversation. update feeds it each new notification, isChanged reports
     * whether that update altered the message set, and getMessages returns the messages in an
     * order each implementation picks.
     */
    public interface MessageHandler {

        boolean canReply();

        void reply(Context context, CharSequence message);

        void update(Context context, NotificationInfo notification);

        boolean isChanged();

        int getUnreadCount();

        Bitmap getIcon();

        CharSequence getTitle();

        List<Message> getMessages();

        void markAllRead();

    }


    public interface MessageNotifier {

        void post(Context context, NotificationInfo notification);

        void cancel(Context context, NotificationInfo notification);

        void deliver(Context context, NotificationInfo notification);

    }

    public interface NotificationKeys {

        String getKey(NotificationInfo notification);

        String getSubKey(NotificationInfo notification);
    }

    /**
     * Mutable record with chaining setters. read and outgoing start false, so a new message counts
     * as unread until setRead(true) is called.
     */
    public static class Message {

        private boolean outgoing;
        private boolean read;

        private long timestamp;
        private CharSequence title;
        private CharSequence sender;
        private CharSequence text;

        public Message setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Message setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Message setOutgoing(boolean outgoing) {
            this.outgoing = outgoing;
            return this;
        }

        public boolean isOutgoing() {
            return this.outgoing;
        }

        public Message setSender(CharSequence sender) {
            this.sender = sender;
            return this;
        }

        public Message setRead(boolean read) {
            this.read = read;
            return this;
        }

        public boolean isRead() {
            return this.read;
        }

        public long getTimestamp() {
            return this.timestamp;
        }

        public Message setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public CharSequence getTitle() {
            return title;
        }

        public CharSequence getSender() {
            return sender;
        }

        public CharSequence getText() {
            return text;
        }
    }
}
