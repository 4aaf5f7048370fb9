/*
 * Snapshots a status bar notification into a Parcelable copy. The copy holds the ids, post time,
 * sound, vibrate pattern, seven text extras, wearable pages, actions with their remote inputs and
 * the content intent. It also derives an encoded content key and signature, and gets an identifier
 * and conversation from the registered app's extractor. The nested Action, Remote and Page types
 * mirror the compat action, remote input and page notification. The Parcel constructors read
 * fields in exactly the order their writeToParcel methods write them, so any field change must be
 * made on both sides. The read flag starts false and changes only through setRead.
 */
package com.cydera.notifly.parcelable;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;

import com.cydera.notifly.app.AppRegistry;
import com.cydera.notifly.app.NotificationApp;
import com.cydera.notifly.util.NotificationUtils;
import com.cydera.notifly.util.StringUtils;

public class Notiflycation implements Parcelable {

    /**
     * Required by the Parcelable contract; it rebuilds instances through the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<Notiflycation> CREATOR = new Parcelable.Creator<Notiflycation>() {
        public Notiflycation createFromParcel(Parcel source) {
            return new Notiflycation(source);
        }

        public Notiflycation[] newArray(int size) {
            return new Notiflycation[size];
        }
    };

    private String packageName;
    private String key;
    private String tag;
    private String contentKey;
    private String contentSignature;
    private String identifier;
    private String conversation;
    /**
     * False for every notification built from a StatusBarNotification, until setRead is called.
     */
    private boolean read;
    private int id;
    private long postTime;
    private long[] vibrate;
    private Uri sound;
    /**
     * Holds only the copied text keys, and the text getters call it directly, so it must not be
     * null.
     */
    private Bundle extras;
    private Notiflycation.Page[] pages;
    private Notiflycation.Action[] actions;
    private PendingIntent contentIntent;

    /**
     * TargetApi only quiets lint about getKey; the runtime SDK check on key is what guards older
     * devices.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public Notiflycation(Context context, StatusBarNotification status) {
        id = status.getId();
        postTime = status.getPostTime();
        // Null when the notification sets no vibrate pattern; toString and getVibrate allow for
        // that.
        vibrate = status.getNotification().vibrate;
        packageName = status.getPackageName();
        tag = status.getTag();
        key = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) ? status.getKey() : null;
        // NotificationUtils.getKey's result is passed through StringUtils.encode twice, and the
        // signature gets the same treatment.
        contentKey = StringUtils.encode(StringUtils.encode(NotificationUtils.getKey(context, status.getNotification(), status.getPackageName())));
        contentSignature = StringUtils.encode(StringUtils.encode(NotificationUtils.getSignature(context, status.getNotification())));
        sound = status.getNotification().sound;
        extras = new Bundle();

        // Only these seven keys are copied. When the source has no extras the bundle stays empty,
        // so every text getter returns null.
        if (status.getNotification().extras != null) {
            extras.putCharSequence("android.title", status.getNotification().extras.getCharSequence("android.title"));
            extras.putCharSequence("android.text", status.getNotification().extras.getCharSequence("android.text"));
            extras.putCharSequence("android.bigText", status.getNotification().extras.getCharSequence("android.bigText"));
            extras.putCharSequence("android.summaryText", status.getNotification().extras.getCharSequence("android.summaryText"));
            extras.putCharSequence("android.subText", status.getNotification().extras.getCharSequence("android.subText"));
            extras.putCharSequence("android.infoText", status.getNotification().extras.getCharSequence("android.infoText"));
            extras.putCharSequenceArray("android.textLines", status.getNotification().extras.getCharSequenceArray("android.textLines"));
        }

        contentIntent = status.getNotification().contentIntent;
        // The extender reads the notification's wearable extension. Without one, both lists are
        // empty and pages and actions become zero-length arrays.
        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender(status.getNotification());
        pages = new Notiflycation.Page[wearableExtender.getPages().size()];

        for (int index = 0, count = wearableExtender.getPages().size(); index < count; index++) {
            pages[index] = new Notiflycation.Page(wearableExtender.getPages().get(index));
        }

        actions = new Notiflycation.Action[wearableExtender.getActions().size()];

        for (int index = 0, count = wearableExtender.getActions().size(); index < count; index++) {
            actions[index] = new Notiflycation.Action(wearableExtender.getActions().get(index));
        }

        // Sets identifier and conversation only if app info is available
        if (getAppInfo() != null) {
            identifier = getAppInfo().getExtractor().getIdentifier(this);
            conversation = getAppInfo().getExtractor().getConversation(this);
        }
    }

    /**
     * Builds a multi-line debug dump by string concatenation. Null pages or actions are printed as
     * a count of 0, and their sections are skipped.
     */
    @Override
    public String toString() {
        String result = "Notiflycation { \n";
        result += "package: " + getPackageName() + "\n";
        result += "id: " + getId() + "\n";
        result += "tag: " + getTag() + "\n";
        result += "time: " + getPostTime() + "\n";
        result += "identifier: " + getIdentifier() + "\n";
        result += "conversation: " + getConversation() + "\n";
        result += "title: " + getTitle() + "\n";
        result += "text: " + getText() + "\n";
        result += "bigtext: " + getBigText() + "\n";
        result += "summarytext: " + getSummaryText() + "\n";
        result += "subtext: " + getSubText() + "\n";
        result += "infotext: " + getInfoText() + "\n";
        result += "pages: " + (getPages() != null ? getPages().length : 0) + "\n";
        result += "actions: " + (getActions() != null ? getActions().length : 0) + "\n";

        if (getPages() != null) {

            for (Page page : getPages()) {
                result += page.toString() + "\n";
            }
        }

        if (getActions() != null) {

            for (Action action : getActions()) {
                result += "action: " + action.getTitle() + "\n";

                if (action.getRemotes() != null) {

                    for (Remote remote : action.getRemotes()) {
                        result += "remote of action: label - " + remote.getLabel() +
                                " result - " + remote.getResultKey() +
                                " form - " + remote.isFreeform() + "\n";
                    }
                }
            }
        }

        if (getTextLines() != null) {

            for (CharSequence line : getTextLines()) {
                result += "line: " + line + "\n";
            }
        }

        if (getVibrate() != null) {

            for (long vibration : getVibrate()) {
                result += "vibrate: " + vibration + "\n";
            }
        }

        if (getSound() != null) {
            result += "sound: " + getSound() + "\n";
        }

        return result + "}";
    }

    /**
     * The read order must match writeToParcel field for field; a single mismatch shifts every
     * later value.
     */
    protected Notiflycation(Parcel in) {
        // The flag travels as a byte, 1 for true and 0 for false.
        this.read = (in.readByte() == 1);
        this.id = in.readInt();
        this.postTime = in.readLong();
        this.vibrate = in.createLongArray();
        this.packageName = in.readString();
        this.tag = in.readString();
        this.key = in.readString();
        this.contentKey = in.readString();
        this.contentSignature = in.readString();
        this.identifier = in.readString();
        this.conversation = in.readString();
        this.sound = in.readParcelable(Uri.class.getClassLoader());
        this.extras = in.readBundle(Bundle.class.getClassLoader());
        // Rebuilds each element through Action.CREATOR, giving null if null was written.
        this.actions = in.createTypedArray(Action.CREATOR);
        this.contentIntent = in.readParcelable(PendingIntent.class.getClassLoader());
    }

    /**
     * The order here is the contract that the Parcel constructor reads back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (read ? 1 : 0));
        dest.writeInt(this.id);
        dest.writeLong(this.postTime);
        dest.writeLongArray(this.vibrate);
        dest.writeString(this.packageName);
        dest.writeString(this.tag);
        dest.writeString(this.key);
        dest.writeString(this.contentKey);
        dest.writeString(contentSignature);
        dest.writeString(this.identifier);
        dest.writeString(this.conversation);
        dest.writeParcelable(this.sound, flags);
        dest.writeBundle(this.extras);
        dest.writeTypedArray(this.actions, flags);
        dest.writeParcelable(this.contentIntent, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public int getId() {
        return id;
    }

    public long getPostTime() {
        return postTime;
    }

    public long[] getVibrate() {
        return vibrate;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getTag() {
        return tag;
    }

    public String getKey() {
        return key;
    }

    public String getContentKey() {
        return contentKey;
    }

    public String getContentSignature() {
        return contentSignature;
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

    public Notiflycation.Page[] getPages() {
        return pages;
    }

    /**
     * Returns true when at least one action has no freeform remote input. For example, a freeform
     * reply plus an open action gives true, a freeform reply alone gives false, and null or empty
     * actions give false.
     */
    public boolean hasPlainAction() {
        if (actions == null || actions.length == 0) {
            return false;
        }

        for (Action action : actions) {

            if (!action.hasRemoteInput()) {
                return true;
            }
        }

        return false;
    }

    public Notiflycation.Action[] getActions() {
        return actions;
    }

    public PendingIntent getContentIntent() {
        return contentIntent;
    }

    /**
     * Looks up the registry on every call; the result is null for packages that are not
     * registered.
     */
    public NotificationApp getAppInfo() {
        return AppRegistry.get(packageName);
    }

    /**
     * The extras keys are the platform's notification extra key strings, copied in the
     * constructor.
     */
    public CharSequence getTitle() {
        return extras.getCharSequence("android.title");
    }

    public CharSequence getText() {
        return extras.getCharSequence("android.text");
    }

    public CharSequence getBigText() {
        return extras.getCharSequence("android.bigText");
    }

    public CharSequence getSummaryText() {
        return extras.getCharSequence("android.summaryText");
    }

    public CharSequence getSubText() {
        return extras.getCharSequence("android.subText");
    }

    public CharSequence getInfoText() {
        return extras.getCharSequence("android.infoText");
    }

    public CharSequence[] getTextLines() {
        return extras.getCharSequenceArray("android.textLines");
    }

    /**
     * Checks the same thing as Action.hasRemoteInput, over every action. Remotes that only offer
     * fixed choices without freeform input do not count.
     */
    public boolean hasRemoteInput() {

        if (actions != null) {

            for (Action action : actions) {

                if (action.getRemotes() != null) {

                    for (Remote remote : action.getRemotes()) {

                        if (remote.freeform) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns the first action in array order that has a freeform remote input, or null when none
     * does.
     */
    public Action getRemoteAction() {

        if (actions != null) {

            for (Action action : actions) {

                if (action.getRemotes() != null) {

                    for (Remote remote : action.getRemotes()) {

                        if (remote.freeform) {
                            return action;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Mirrors a compat notification action: icon, title, intent, extras and its remote inputs.
     */
    public static class Action implements Parcelable {

        public static final Parcelable.Creator<Action> CREATOR = new Parcelable.Creator<Action>() {
            public Notiflycation.Action createFromParcel(Parcel source) {
                return new Notiflycation.Action(source);
            }

            public Notiflycation.Action[] newArray(int size) {
                return new Notiflycation.Action[size];
            }
        };

        private int icon;
        private CharSequence title;
        private Notiflycation.Remote[] remotes;
        private PendingIntent actionIntent;
        private Bundle extras;

        /**
         * Leaves icon at 0 and every reference field null.
         */
        public Action() {
        }

        public Action(NotificationCompat.Action action) {
            icon = action.getIcon();
            title = action.getTitle();
            extras = action.getExtras();
            actionIntent = action.getActionIntent();

            // When the compat action has no remote inputs, remotes stays null, which
            // hasRemoteInput and toString allow for.
            if (action.getRemoteInputs() != null) {
                remotes = new Notiflycation.Remote[action.getRemoteInputs().length];

                for (int index = 0, count = action.getRemoteInputs().length; index < count; index++) {
                    remotes[index] = new Notiflycation.Remote(action.getRemoteInputs()[index]);
                }
            }
        }

        protected Action(Parcel in) {
            this.icon = in.readInt();
            this.extras = in.readBundle(Bundle.class.getClassLoader());
            this.actionIntent = in.readParcelable(PendingIntent.class.getClassLoader());
            this.remotes = in.createTypedArray(Remote.CREATOR);
            // The title travels inside its own Bundle as the last item, which lets it be written
            // as a CharSequence instead of a plain String.
            Bundle bundle = in.readBundle(Bundle.class.getClassLoader());
            this.title = bundle.getCharSequence("title");
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.icon);
            dest.writeBundle(this.extras);
            dest.writeParcelable(this.actionIntent, flags);
            dest.writeTypedArray(this.remotes, flags);
            Bundle bundle = new Bundle();
            bundle.putCharSequence("title", title);
            dest.writeBundle(bundle);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public int getIcon() {
            return icon;
        }

        public CharSequence getTitle() {
            return title;
        }

        public Notiflycation.Remote[] getRemotes() {
            return remotes;
        }

        public PendingIntent getActionIntent() {
            return actionIntent;
        }

        /**
         * True only if some remote allows freeform input; a null remotes array gives false.
         */
        public boolean hasRemoteInput() {

            if (getRemotes() != null) {

                for (Notiflycation.Remote remote : getRemotes()) {
                    if (remote.freeform) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    public static class Remote implements Parcelable {

        public static final Parcelable.Creator<Remote> CREATOR = new Parcelable.Creator<Remote>() {
            public Notiflycation.Remote createFromParcel(Parcel source) {
                return new Notiflycation.Remote(source);
            }

            public Notiflycation.Remote[] newArray(int size) {
                return new Notiflycation.Remote[size];
            }
        };

        /**
         * Package-private so that Notiflycation's loops can read it directly instead of calling
         * isFreeform.
         */
        boolean freeform;
        private String resultKey;
        private Bundle extras;
        private CharSequence label;
        private CharSequence[] choices;

        public Remote() {
        }

        /**
         * A null input leaves every field at its default, with freeform false.
         */
        public Remote(RemoteInput remote) {

            if (remote != null) {
                this.freeform = remote.getAllowFreeFormInput();
                this.resultKey = remote.getResultKey();
                this.label = remote.getLabel();
                this.choices = remote.getChoices();
                this.extras = remote.getExtras();
            }
        }

        protected Remote(Parcel in) {
            this.freeform = in.readByte() == 1;
            this.resultKey = in.readString();
            this.extras = in.readBundle(Bundle.class.getClassLoader());
            // Label and choices are read from their own Bundle, as written last by writeToParcel;
            // null choices stay null.
            Bundle bundle = in.readBundle(Bundle.class.getClassLoader());
            this.label = bundle.getCharSequence("label");
            this.choices = bundle.getCharSequenceArray("choices");
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (freeform ? 1 : 0));
            dest.writeString(this.resultKey);
            dest.writeBundle(this.extras);
            Bundle bundle = new Bundle();
            bundle.putCharSequence("label", label);
            bundle.putCharSequenceArray("choices", choices);
            dest.writeBundle(bundle);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public boolean isFreeform() {
            return freeform;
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
    }

    /**
     * Keeps only the title and text of one wearable page notification.
     */
    public static class Page implements Parcelable {

        public static final Parcelable.Creator<Page> CREATOR = new Parcelable.Creator<Page>() {
            public Page createFromParcel(Parcel source) {return new Page(source);}

            public Page[] newArray(int size) {return new Page[size];}
        };

        private Bundle extras;

        public Page(Notification notification) {
            extras = new Bundle();

            // A page without extras keeps an empty bundle, so both getters return null.
            if (notification.extras != null) {
                extras.putCharSequence("android.title", notification.extras.getCharSequence("android.title"));
                extras.putCharSequence("android.text", notification.extras.getCharSequence("android.text"));
            }
        }

        protected Page(Parcel in) {
            this.extras = in.readBundle(Bundle.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeBundle(this.extras);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Gives a short debug form for Notiflycation.toString.
         */
        @Override
        public String toString() {
            String builder = "Page {\n" +
                    "title: " + getTitle() + "\n" +
                    "text: " + getText() + "\n";

            return builder + "}";
        }

        public CharSequence getTitle() {
            return extras.getCharSequence("android.title");
        }

        public CharSequence getText() {
            return extras.getCharSequence("android.text");
        }
    }
}
