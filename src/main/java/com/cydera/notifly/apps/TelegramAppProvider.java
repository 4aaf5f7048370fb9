/*
 * Adapts notifications from the messaging app whose package is PACKAGE_NAME to the AppRegistry
 * interfaces. Each getter builds a new helper. MessageParser keeps an insertion-ordered map keyed
 * by sender plus text, so messages pile up across updates and repeats are dropped. From API 20 it
 * parses the text body line by line; below that it reads the single text or the text lines.
 * TitleFormatter and MessageParser strip parenthesized parts from the title the same way, so the
 * key and the shown title agree. reply stores an outgoing message locally, and deliver hands the
 * whole package name to NotificationService.
 */
package com.cydera.notifly.apps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;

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

public class TelegramAppProvider implements AppRegistry.NotificationApp {

    /**
     * Used for the label and icon lookups, the settings key and the shared notification id when
     * grouping is on.
     */
    public static final String PACKAGE_NAME = "org.telegram.messenger";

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
            return context.getString(R.string.notiflys_telegram);
        }

        @Override
        public boolean isHidden() {
            // KITKAT_WATCH is API 20. Below it the entry is hidden and shouldIgnore and update
            // take their older-platform paths.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH;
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
            // On hidden, older platforms this ignores a blocked conversation. It also ignores a
            // notification with no wear reply and either no text lines or the app-wide
            // identifier. Otherwise it uses the same rule as the newer path.
            if (new AppInfo().isHidden()) {
                // Settings come through info.getApp(), so the blocked check uses the settings of
                // the app the info names.
                return info.getApp().getBehavior().getSettings(context)
                        .isBlocked(info.getConversation()) ||
                        (!info.hasWearReply() && (info.getTextLines() == null ||
                                info.getIdentifier().equals("org.telegram.messenger.Telegram")));
            } else {
                return !info.hasWearReply() || info.getApp().getBehavior().getSettings(context)
                        .isBlocked(info.getConversation());
            }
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
            // Reports groupable, so this app's notifications may be grouped, unlike a provider
            // returning false here.
            return true;
        }

        @Override
        public AppIcon buildAvatar(Context context) {
            // The avatar colour comes from this package's settings.
            return AppIcon.create(
                    context, getSettings(context).getColoring(6));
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
         * Keyed by sender text joined to message text, so a message seen in an earlier update is
         * not added again. Insertion order is kept, so messages list in the order first seen.
         * update never removes entries, so the map grows over the parser's life.
         */
        private LinkedHashMap<CharSequence, AppRegistry.Message> messages;
        private CharSequence title;

        private Bitmap avatar;

        private boolean hasChanged;

        public MessageParser() {
            this.messages = new LinkedHashMap<>();
        }

        @Override
        public void update(Context context, NotificationInfo info) {
            // A null or empty icon keeps the last decoded avatar instead of clearing it.
            this.avatar = (info.getNotificationIcon() != null && info.getNotificationIcon().length() != 0) ?
                    BitmapUtils.decode(info.getNotificationIcon()) : this.avatar;

            // Strip parenthesized parts from the title
            this.title = info.getTitle() != null ?
                    info.getTitle().toString().replaceAll("\\(.*?\\)", "").trim() : null;

            // Map size before this update. Entries are only added, so a larger size afterwards
            // means at least one new message was stored.
            int previous = this.messages != null ? this.messages.size() : 0;

            // From API 20 on, only getText is parsed. Each pair of newlines is collapsed to one
            // first, so a single blank line between messages yields no empty entry: "Ann:
            // hi\n\nBob: yo" gives two lines.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                CharSequence body = info.getText().toString().replace("\n\n", "\n");

                if (body.toString().contains("\n")) {
                    // Each line is split at its first ": ". "Ann: hi: you" gives sender "Ann",
                    // text "hi: you" and key "Annhi: you".
                    for (String line : body.toString().split("\n")) {
                        if (line.contains(": ") && line.split(": ").length >= 2) {
                            if (!this.messages.containsKey(
                                    line.split(": ")[0] + line.split(": ", 2)[1])) {
                                this.messages.put(line.split(": ")[0] + line.split(": ", 2)[1],
                                        new AppRegistry.Message().setTimestamp(info.getPostTime())
                                                .setSender(line.split(": ")[0])
                                                .setText(line.split(": ", 2)[1]));
                            }
                        } else {
                            // A line without a sender is keyed by the line itself.
                            if (!this.messages.containsKey(line)) {
                                this.messages.put(line,
                                        new AppRegistry.Message().setTimestamp(info.getPostTime())
                                                .setText(line));
                            }
                        }
                    }
                } else {
                    // A body with no newline goes through the same sender and key rules as a
                    // single line.
                    if (body.toString().contains(": ") &&
                            body.toString().split(": ").length >= 2) {
                        if (!this.messages.containsKey(
                                body.toString().split(": ")[0] + body.toString().split(": ", 2)[1])) {
                            this.messages.put(body.toString().split(": ")[0] +
                                    body.toString().split(": ", 2)[1],
                                    new AppRegistry.Message().setTimestamp(info.getPostTime())
                                            .setSender(body.toString().split(": ")[0])
                                            .setText(body.toString().split(": ", 2)[1]));
                        }
                    } else {
                        // Without a usable separator the whole text becomes one sender-less
                        // message.
                        if (!this.messages.containsKey(info.getText())) {
                            this.messages.put(info.getText(),
                                    new AppRegistry.Message().setTimestamp(info.getPostTime())
                                            .setText(info.getText()));
                        }
                    }
                }
            } else if (info.getTextLines() == null) {
                // Below API 20 with no text lines, the single text is parsed. A text such as "Ann:
                // " has a separator but nothing after it, so it keeps sender "Ann" while the
                // message stays the whole text.
                String name;
                CharSequence message;

                if (info.getText().toString().contains(": ")) {
                    name = info.getText().toString().split(": ")[0];
                } else {
                    name = null;
                }

                if (info.getText().toString().contains(": ") &&
                        info.getText().toString().split(": ").length >= 2) {
                    message = info.getText().toString().split(": ", 2)[1];
                } else {
                    message = info.getText();
                }


                // "" + name turns a missing sender into the text "null", so a sender-less "hi" is
                // keyed "nullhi".
                if (!this.messages.containsKey("" + name + message)) {
                    this.messages.put("" + name + message,
                            new AppRegistry.Message().setTimestamp(info.getPostTime())
                                    .setSender(name)
                                    .setText(message));
                }

            } else {
                // Each non-null line is parsed like the single text above and added unless its key
                // is already present.
                for (CharSequence text : info.getTextLines()) {
                    if (text == null) continue;

                    String name;
                    CharSequence message;

                    if (text.toString().contains(": ")) {
                        name = text.toString().split(": ")[0];
                    } else {
                        name = null;
                    }

                    if (text.toString().contains(": ") &&
                            text.toString().split(": ").length >= 2) {
                        message = text.toString().split(": ", 2)[1];
                    } else {
                        message = text;
                    }

                    if (!this.messages.containsKey("" + name + message)) {
                        this.messages.put("" + name + message, new AppRegistry.Message()
                                .setTimestamp(info.getPostTime())
                                .setSender(name)
                                .setText(message));
                    }
                }
            }

            // A change is detected by growth alone; a notification that repeats only known
            // messages leaves hasChanged false.
            this.hasChanged = previous != this.messages.size();
        }

        @Override
        public void reply(Context context, CharSequence message) {
            // Stored under the localized "you" string plus the text, so an identical reply is kept
            // once. Its timestamp is the current clock time, not a post time. The next update
            // reads the size after this insert, so the reply itself never sets hasChanged.
            this.messages.put(context.getString(R.string.you) + message, new AppRegistry.Message()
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
            return this.hasChanged;
        }

        @Override
        public int getUnreadCount() {
            int count = 0;

            for (AppRegistry.Message message : this.messages.values()) {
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
            // Values are copied into a new list in insertion order, so callers can't change the
            // map through it; the Message objects themselves are shared.
            ArrayList<AppRegistry.Message> messages = new ArrayList<>();

            for (AppRegistry.Message message : this.messages.values()) {
                messages.add(message);
            }

            return messages;
        }

        @Override
        public void markAllRead() {
            // Entries persist across updates, so read marks stay on messages that later updates
            // see again.
            for (AppRegistry.Message message : this.messages.values()) {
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
            // Only the notification's package name is handed to cancelPackage, not the single
            // info.
            NotificationService.cancelPackage(context, info.getPackageName());
        }
    }

    public static class TitleFormatter implements AppRegistry.NotificationKeys {

        @Override
        public String getKey(NotificationInfo info) {
            // The non-greedy pattern removes every parenthesized run and trim drops the space left
            // behind: the title "Ann (2)" gives the package name plus ".Ann". update strips the
            // title the same way.
            return info.getTitle() != null ?
                    info.getPackageName() + "." +
                            info.getTitle().toString().replaceAll("\\(.*?\\)", "")
                                    .trim() :
                    info.getPackageName();
        }

        @Override
        public String getSubKey(NotificationInfo info) {
            // Same stripping as getKey, so the sub key matches the title MessageParser shows; null
            // when there is no title.
            return info.getTitle() != null ?
                    info.getTitle().toString().replaceAll("\\(.*?\\)", "")
                            .trim() : null;
        }
    }

}
