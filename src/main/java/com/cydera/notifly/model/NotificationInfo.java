/*
 * Turns a posted StatusBarNotification into a Parcelable snapshot. The snapshot keeps the ids,
 * timing, sound, vibration, a reduced set of text extras, the content intent, encoded icons,
 * wearable pages, and wearable and main actions. After those are copied, the constructor asks the
 * app found through AppRegistry for an identifier and a conversation key. The nested
 * NotificationAction, RemoteInputData, NotificationPage and PictureInfo types each parcel their
 * own part. Each Parcel constructor must read fields in exactly the order its writeToParcel writes
 * them.
 */
package com.cydera.notifly.model;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;

import com.cydera.notifly.apps.AppRegistry;
import com.cydera.notifly.util.BitmapUtils;
import com.cydera.notifly.util.NotificationExtractor;

public class NotificationInfo implements Parcelable {

    private int id;
    private long postTime;
    /**
     * Taken from Notification.vibrate and may be null. toString skips it when null.
     */
    private long vibrationPattern[];
    private String identifier;
    private String conversation;
    private String packageName;
    private String tag;
    private String key;
    private String appIcon;
    /**
     * A new Bundle holding only the seven text entries copied in the constructor, not the
     * notification's full extras. Every text getter reads from it.
     */
    private Bundle extras;
    private Uri sound;
    /**
     * Set only when the notification carries EXTRA_PICTURE, and then it holds just the picture's
     * width and height.
     */
    private PictureInfo picture;

    private String notificationIcon;
    private PendingIntent contentIntent;

    /**
     * When built from a notification, both action arrays are zero-length rather than null if the
     * source has no actions.
     */
    private NotificationAction wearActions[];
    private NotificationAction mainActions[];

    /**
     * One entry per wearable page, in the extender's order.
     */
    private NotificationPage pages[];


    /**
     * Not set by the constructor, so it starts as false. It is parceled first.
     */
    private boolean consumed;

    //region Contructors/Inititialize
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public NotificationInfo(Context context, StatusBarNotification sbn) {
        id = sbn.getId();
        postTime = sbn.getPostTime();
        vibrationPattern = sbn.getNotification().vibrate;
        packageName = sbn.getPackageName();
        tag = sbn.getTag();
        // getKey exists only from API 20, so on older devices key stays null.
        key = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? sbn.getKey() : null;
        // Both icons are encoded and kept as strings so they travel in a Parcel as plain text.
        appIcon = BitmapUtils.encode(BitmapUtils.toBitmap(NotificationExtractor.getAppIcon(context, sbn.getNotification(), sbn.getPackageName())));
        notificationIcon = BitmapUtils.encode(BitmapUtils.toBitmap(NotificationExtractor.getNotificationIcon(context, sbn.getNotification())));
        sound = sbn.getNotification().sound;
        extras = new Bundle();
        // Without source extras the Bundle stays empty, and every text getter returns null.
        if (sbn.getNotification().extras != null) {
            extras.putCharSequence(Notification.EXTRA_TITLE, sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE));
            extras.putCharSequence(Notification.EXTRA_TEXT, sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
            extras.putCharSequence(Notification.EXTRA_BIG_TEXT, sbn.getNotification().extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
            extras.putCharSequence(Notification.EXTRA_SUMMARY_TEXT, sbn.getNotification().extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT));
            extras.putCharSequence(Notification.EXTRA_SUB_TEXT, sbn.getNotification().extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
            extras.putCharSequence(Notification.EXTRA_INFO_TEXT, sbn.getNotification().extras.getCharSequence(Notification.EXTRA_INFO_TEXT));
            // Text lines are copied as an array. toString prints one "line:" row for each entry.
            extras.putCharSequenceArray(Notification.EXTRA_TEXT_LINES, sbn.getNotification().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        }
        contentIntent = sbn.getNotification().contentIntent;

        // The WearableExtender reads the wearable options that are stored inside the notification.
        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender(sbn.getNotification());

        // Each page keeps only its title and text; see NotificationPage.
        pages = new NotificationPage[wearableExtender.getPages().size()];
        for (int i = 0, s = wearableExtender.getPages().size(); i < s; i++) {
            pages[i] = new NotificationPage(wearableExtender.getPages().get(i));
        }

        // A null action list from the extender becomes a zero-length array, so the loop below runs
        // zero times.
        wearActions = new NotificationAction[wearableExtender.getActions() != null ? wearableExtender.getActions().size() : 0];
        for (int i = 0, s = wearActions.length; i < s; i++) {
            wearActions[i] = new NotificationAction(wearableExtender.getActions().get(i));
        }


        // Notification.actions may be null; the length check then gives an empty array.
        mainActions = new NotificationAction[sbn.getNotification().actions != null ? sbn.getNotification().actions.length : 0];
        for (int i = 0, s = mainActions.length; i < s; i++) {
            mainActions[i] = new NotificationAction(sbn.getNotification().actions[i]);
        }


        // This runs after packageName and the other fields are filled. getApp looks up by
        // packageName, and the key extractors receive this object. With no app, identifier
        // and conversation stay null.
        AppRegistry.NotificationApp app = getApp();
        if (app != null) {
            identifier = app.getKeys().getKey(this);
            conversation = app.getKeys().getSubKey(this);
        }

        Bitmap bitmap = sbn.getNotification().extras.getParcelable(Notification.EXTRA_PICTURE);
        // Only the dimensions are kept, not the pixels. For example, a 640x480 picture gives
        // PictureInfo(640, 480).
        if (bitmap != null) picture = new PictureInfo().setWidth(bitmap.getWidth()).setHeight(bitmap.getHeight());
    }
    //endregion

    public boolean hasWearReply() {
        // True when any wearable action has a remote input that allows free-form text. Actions
        // with no remote inputs are skipped.
        if (wearActions == null) return false;
        for (NotificationAction action : wearActions) {
            if (action.getRemoteInputs() == null) continue;
            for (RemoteInputData input : action.getRemoteInputs()) {
                if (input.freeFormInput) return true;
            }
        }
        return false;
    }

    /**
     * Scans in array order and returns the first matching action. For wearable actions [A (choices
     * only), B (free-form)], the result is B; with no match it returns null.
     */
    public NotificationAction getWearReplyAction() {
        if (wearActions == null) return null;
        for (NotificationAction action : wearActions) {
            if (action.getRemoteInputs() == null) continue;
            for (RemoteInputData input : action.getRemoteInputs()) {
                if (input.freeFormInput) return action;
            }
        }
        return null;
    }

    //region Getters/Setters
    public void setConsumed(boolean consumed) {
        this.consumed = consumed;
    }

    public boolean isConsumed() {
        return consumed;
    }


    public int getId() {
        return id;
    }

    public long getPostTime() {
        return postTime;
    }

    public long[] getVibrationPattern() {
        return vibrationPattern;
    }
    //endregion

    protected NotificationInfo(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them; changing one side without
        // the other shifts every later field. The consumed flag is a byte, where 1 means true.
        consumed = in.readByte() == 1;
        id = in.readInt();
        postTime = in.readLong();
        vibrationPattern = in.createLongArray();
        packageName = in.readString();
        tag = in.readString();
        key = in.readString();
        appIcon = in.readString();
        notificationIcon = in.readString();
        identifier = in.readString();
        conversation = in.readString();
        // Null sound, picture or intent values come back as null, because writeParcelable writes a
        // null marker for them.
        sound = in.readParcelable(Uri.class.getClassLoader());
        picture = in.readParcelable(PictureInfo.class.getClassLoader());
        extras = in.readBundle(Bundle.class.getClassLoader());
        // Action and page arrays are rebuilt through the nested CREATORs.
        wearActions = in.createTypedArray(NotificationAction.CREATOR);
        mainActions = in.createTypedArray(NotificationAction.CREATOR);
        contentIntent = in.readParcelable(PendingIntent.class.getClassLoader());
        pages = in.createTypedArray(NotificationPage.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans go in as a single byte because Parcel has no plain boolean writer here; the
        // reader compares that byte with 1.
        dest.writeByte((byte) (consumed ? 1 : 0));
        dest.writeInt(id);
        dest.writeLong(postTime);
        dest.writeLongArray(vibrationPattern);
        dest.writeString(packageName);
        dest.writeString(tag);
        dest.writeString(key);
        dest.writeString(appIcon);
        dest.writeString(notificationIcon);
        dest.writeString(identifier);
        dest.writeString(conversation);
        dest.writeParcelable(sound, flags);
        dest.writeParcelable(picture, flags);
        // The reduced extras Bundle is written whole, so the text getters work the same on a copy
        // made from a Parcel.
        dest.writeBundle(extras);
        // Each typed array is written as a length followed by its elements' own writeToParcel
        // output.
        dest.writeTypedArray(wearActions, flags);
        dest.writeTypedArray(mainActions, flags);
        dest.writeParcelable(contentIntent, flags);
        dest.writeTypedArray(pages, flags);
    }

    public static final Creator<NotificationInfo> CREATOR = new Creator<NotificationInfo>() {
        @Override
        public NotificationInfo createFromParcel(Parcel in) {
            return new NotificationInfo(in);
        }

        @Override
        public NotificationInfo[] newArray(int size) {
            return new NotificationInfo[size];
        }
    };

    public String getPackageName() {
        return packageName;
    }

    public String getTag() {
        return tag;
    }

    public String getKey() {
        return key;
    }

    public String getAppIcon() {
        return appIcon;
    }

    public String getNotificationIcon() {
        return notificationIcon;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getConversation() {
        return conversation;
    }

    public Uri getSound() {
        return sound;
    }

    public PictureInfo getPicture() {
        return picture;
    }

    public NotificationPage[] getPages() {
        return pages;
    }

    /**
     * True when at least one wearable action has no free-form input, including actions that have
     * no remote inputs at all. An empty or null array gives false.
     */
    public boolean hasPlainWearAction() {
        if (wearActions == null || wearActions.length == 0) return false;
        for (NotificationAction action : wearActions) {
            if (!action.hasFreeFormInput()) return true;
        }
        return false;
    }

    public NotificationAction[] getWearActions() {
        return wearActions;
    }

    public NotificationAction[] getActions() {
        return mainActions;
    }

    public PendingIntent getContentIntent() {
        return contentIntent;
    }

    /**
     * The app is looked up from packageName on every call. It is not stored or parceled, so a
     * copy made from a Parcel resolves it again.
     */
    public AppRegistry.NotificationApp getApp() {
        return AppRegistry.forPackage(packageName);
    }


    //region Extenders
    public CharSequence getTitle() {
        // Each text getter returns null when the key was absent or never copied.
        return extras.getCharSequence(Notification.EXTRA_TITLE);
    }

    public CharSequence getText() {
        return extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    public CharSequence getBigText() {
        return extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
    }

    public CharSequence getSummaryText() {
        return extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT);
    }

    public CharSequence getSubText() {
        return extras.getCharSequence(Notification.EXTRA_SUB_TEXT);
    }

    public CharSequence getInfoText() {
        return extras.getCharSequence(Notification.EXTRA_INFO_TEXT);
    }

    /**
     * Returns the copied EXTRA_TEXT_LINES array, or null if the notification had none.
     */
    public CharSequence[] getTextLines() {
        return extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
    }
    //endregion


    public static class NotificationAction implements Parcelable {
        /**
         * An icon resource id. Only the support-library constructor sets it, so otherwise it stays
         * 0.
         */
        private int icon;
        private CharSequence title;
        private RemoteInputData remoteInputs[];
        private Bundle extras;
        private PendingIntent actionIntent;

        public NotificationAction() {
        }

        /**
         * Copies the support-library action, converting each remote input into a RemoteInputData.
         * With no inputs, remoteInputs stays null.
         */
        public NotificationAction(NotificationCompat.Action action) {
            icon = action.getIcon();
            title = action.getTitle();
            extras = action.getExtras();
            actionIntent = action.getActionIntent();
            if (action.getRemoteInputs() != null) {
                remoteInputs = new RemoteInputData[action.getRemoteInputs().length];
                for (int i = 0, s = action.getRemoteInputs().length; i < s; i++) {
                    remoteInputs[i] = new RemoteInputData(action.getRemoteInputs()[i]);
                }
            }
        }

        /**
         * Reads the framework Action only when SDK_INT is above KITKAT_WATCH. On API 20 and below
         * every field stays at its default.
         */
        public NotificationAction(Notification.Action action) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                title = action.title;
                extras = action.getExtras();
                actionIntent = action.actionIntent;
                if (action.getRemoteInputs() != null) {
                    remoteInputs = new RemoteInputData[action.getRemoteInputs().length];
                    for (int i = 0, s = action.getRemoteInputs().length; i < s; i++) {
                        remoteInputs[i] = new RemoteInputData(action.getRemoteInputs()[i]);
                    }
                }
            }
        }

        /**
         * The title is read from its own Bundle, stored under "title", after icon, extras, intent
         * and remote inputs, matching writeToParcel.
         */
        protected NotificationAction(Parcel in) {
            icon = in.readInt();
            extras = in.readBundle(Bundle.class.getClassLoader());
            actionIntent = in.readParcelable(PendingIntent.class.getClassLoader());
            remoteInputs = in.createTypedArray(RemoteInputData.CREATOR);
            title = in.readBundle(Bundle.class.getClassLoader()).getCharSequence("title");
        }

        public int getIcon() {
            return icon;
        }

        public CharSequence getTitle() {
            return title;
        }

        public RemoteInputData[] getRemoteInputs() {
            return remoteInputs;
        }

        public PendingIntent getActionIntent() {
            return actionIntent;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(icon);
            dest.writeBundle(extras);
            dest.writeParcelable(actionIntent, flags);
            dest.writeTypedArray(remoteInputs, flags);
            // The CharSequence title is wrapped in a Bundle because putCharSequence can carry it
            // through the Parcel.
            Bundle titleBundle = new Bundle();
            titleBundle.putCharSequence("title", title);
            dest.writeBundle(titleBundle);
        }

        public static final Creator<NotificationAction> CREATOR = new Creator<NotificationAction>() {
            @Override
            public NotificationAction createFromParcel(Parcel in) {
                return new NotificationAction(in);
            }

            @Override
            public NotificationAction[] newArray(int size) {
                return new NotificationAction[size];
            }
        };

        /**
         * True as soon as any remote input allows free-form text; false when there are no inputs.
         */
        public boolean hasFreeFormInput() {
            if (getRemoteInputs() == null) return false;
            for (RemoteInputData input : getRemoteInputs()) {
                if (input.freeFormInput) return true;
            }
            return false;
        }
    }

    /**
     * A parcelable copy of one remote input: its result key, label, choices, extras and whether
     * free text is allowed. The outer class reads freeFormInput directly.
     */
    public static class RemoteInputData implements Parcelable {
        private boolean freeFormInput;
        private String resultKey;
        private Bundle extras;
        private CharSequence label;
        private CharSequence choices[];

        public RemoteInputData() {
        }

        /**
         * Copies from a support-library RemoteInput. A null input leaves every field at its
         * default, so freeFormInput stays false.
         */
        public RemoteInputData(android.support.v4.app.RemoteInput remoteInput) {
            if (remoteInput != null) {
                freeFormInput = remoteInput.getAllowFreeFormInput();
                resultKey = remoteInput.getResultKey();
                label = remoteInput.getLabel();
                choices = remoteInput.getChoices();
                extras = remoteInput.getExtras();
            }
        }

        /**
         * The framework RemoteInput is read only when SDK_INT is above KITKAT_WATCH and the input
         * is non-null.
         */
        public RemoteInputData(RemoteInput remoteInput) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && remoteInput != null) {
                freeFormInput = remoteInput.getAllowFreeFormInput();
                resultKey = remoteInput.getResultKey();
                label = remoteInput.getLabel();
                choices = remoteInput.getChoices();
                extras = remoteInput.getExtras();
            }
        }

        /**
         * Label and choices travel together in one Bundle under "label" and "choices", after the
         * flag, result key and extras.
         */
        protected RemoteInputData(Parcel in) {
            freeFormInput = in.readByte() == 1;
            resultKey = in.readString();
            extras = in.readBundle(Bundle.class.getClassLoader());
            Bundle bundle = in.readBundle(Bundle.class.getClassLoader());
            label = bundle.getCharSequence("label");
            choices = bundle.getCharSequenceArray("choices");
        }

        public boolean isFreeFormInput() {
            return freeFormInput;
        }

        public String getResultKey() {
            return resultKey;
        }

        public CharSequence getLabel() {
            return label;
        }

        public CharSequence[] getChoices() {
            return choices;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (freeFormInput ? 1 : 0));
            dest.writeString(resultKey);
            dest.writeBundle(extras);
            // Putting the CharSequence label and choices into a Bundle lets them pass through the
            // Parcel.
            Bundle bundle = new Bundle();
            bundle.putCharSequence("label", label);
            bundle.putCharSequenceArray("choices", choices);
            dest.writeBundle(bundle);
        }

        public static final Creator<RemoteInputData> CREATOR = new Creator<RemoteInputData>() {
            @Override
            public RemoteInputData createFromParcel(Parcel in) {
                return new RemoteInputData(in);
            }

            @Override
            public RemoteInputData[] newArray(int size) {
                return new RemoteInputData[size];
            }
        };
    }


    /**
     * One wearable page, reduced to its title and text.
     */
    public static class NotificationPage implements Parcelable {
        private Bundle extras;

        /**
         * A page without extras gets an empty Bundle, so getTitle and getText return null.
         */
        public NotificationPage(Notification page) {
            extras = new Bundle();
            if (page.extras != null) {
                extras.putCharSequence(Notification.EXTRA_TITLE, page.extras.getCharSequence(Notification.EXTRA_TITLE));
                extras.putCharSequence(Notification.EXTRA_TEXT, page.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }

        protected NotificationPage(Parcel in) {
            extras = in.readBundle(Bundle.class.getClassLoader());
        }

        public static final Creator<NotificationPage> CREATOR = new Creator<NotificationPage>() {
            @Override
            public NotificationPage createFromParcel(Parcel in) {
                return new NotificationPage(in);
            }

            @Override
            public NotificationPage[] newArray(int size) {
                return new NotificationPage[size];
            }
        };

        public CharSequence getTitle() {
            return extras.getCharSequence(Notification.EXTRA_TITLE);
        }

        public CharSequence getText() {
            return extras.getCharSequence(Notification.EXTRA_TEXT);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            // Produces a short block showing the title and the text, one per line.
            String result = "Page {\n" +
                    "title: " + getTitle() + "\n" +
                    "text: " + getText() + "\n";
            result += "}";
            return result;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeBundle(extras);
        }
    }

    public static class PictureInfo implements Parcelable {
        /**
         * Width and height come from the chained setters. data is only read back through getData
         * and the Parcel.
         */
        private int width, height;
        private String data;

        public PictureInfo() {
        }

        /**
         * Reads width, height and data in the order writeToParcel writes them.
         */
        public PictureInfo(Parcel in) {
            width = in.readInt();
            height = in.readInt();
            data = in.readString();
        }

        public static final Creator<PictureInfo> CREATOR = new Creator<PictureInfo>() {
            @Override
            public PictureInfo createFromParcel(Parcel in) {
                return new PictureInfo(in);
            }

            @Override
            public PictureInfo[] newArray(int size) {
                return new PictureInfo[size];
            }
        };

        /**
         * Setters return this, so the constructor can chain setWidth and setHeight in one
         * expression.
         */
        public PictureInfo setWidth(int width) {
            this.width = width;
            return this;
        }

        public String getData() {
            return data;
        }

        public PictureInfo setHeight(int height) {
            this.height = height;
            return this;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(width);
            dest.writeInt(height);
            dest.writeString(data);
        }
    }

    @Override
    public String toString() {
        // Builds a multi-line dump: summary fields and array counts first, then one row per page,
        // per action and per remote input, then text lines, vibration steps, sound and picture
        // data.
        String result = "Flycation { \n" +
                "package: " + getPackageName() + "\n" +
                "id: " + getId() + "\n" +
                "tag: " + getTag() + "\n" +
                "time: " + getPostTime() + "\n" +
                "identifier: " + getIdentifier() + "\n" +
                "conversation: " + getConversation() + "\n" +
                "title: " + getTitle() + "\n" +
                "text: " + getText() + "\n" +
                "bigtext: " + getBigText() + "\n" +
                "summarytext: " + getSummaryText() + "\n" +
                "subtext: " + getSubText() + "\n" +
                "infotext: " + getInfoText() + "\n" +
                "pages: " + getPages().length + "\n" +
                "wearActions: " + getWearActions().length + "\n" +
                "mainActions: " + getActions().length + "\n";
        if (getPages() != null) {
            for (NotificationPage page : getPages())
                result += page.toString() + "\n";
        }
        if (getWearActions() != null) {
            for (NotificationAction action : getWearActions()) {
                // Each wearable action prints its title, followed by one row for each of its
                // remote inputs.
                result += "waerAction: " + action.getTitle() + "\n";
                if (action.getRemoteInputs() != null) {
                    for (RemoteInputData data : action.getRemoteInputs()) {
                        result += "remote of action: label - " + data.getLabel() + " result - " + data.getResultKey() + " form - " + data.isFreeFormInput() + "\n";
                    }
                }
            }
        }
        if (getActions() != null) {
            for (NotificationAction action : getActions()) {
                // Main actions use the same layout as wearable actions, with a "mainAction"
                // prefix.
                result += "mainAction: " + action.getTitle() + "\n";
                if (action.getRemoteInputs() != null) {
                    for (RemoteInputData data : action.getRemoteInputs()) {
                        result += "remote of action: label - " + data.getLabel() + " result - " + data.getResultKey() + " form - " + data.isFreeFormInput() + "\n";
                    }
                }
            }
        }
        if (getTextLines() != null) {
            for (CharSequence line : getTextLines()) {
                result += "line: " + line + "\n";
            }
        }
        if (getVibrationPattern() != null) {
            // Each vibration step prints on its own row, in pattern order.
            for (long stamp : getVibrationPattern()) {
                result += "vibrate: " + stamp + "\n";
            }
        }
        if (getSound() != null) result += "sound: " + getSound() + "\n";
        // Sound and picture appear only when they are non-null.
        if (getPicture() != null) result += "picture: " + picture.getData() + "\n";

        result += "}";

        return result;
    }

}
