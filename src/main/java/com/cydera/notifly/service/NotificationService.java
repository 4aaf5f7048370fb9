/*
 * Listens to the system notification stream and, according to each app's AppRegistry behavior,
 * hands notifications to that app's notifier, wakes the screen, or cancels them. Posted
 * notifications become NotificationInfo objects; removed ones are mirrored by cancelling the
 * notifier's entry. Other components request cancellation through cancelNotifly and cancelPackage.
 * These broadcast ACTION_CANCEL, which the receiver registered in onCreate turns into dismiss
 * calls. Static helpers also show a demo notification, check whether this service is running and
 * send inline replies through a notification action.
 */
package com.cydera.notifly.service;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.util.Log;

import com.b.a.a_2;
import com.cydera.util.Blacklist;
import com.cydera.notifly.R;
import com.cydera.notifly.activity.Intro;
import com.cydera.notifly.apps.AppRegistry;
import com.cydera.notifly.util.Scheduler;
import com.cydera.notifly.model.NotificationInfo;
import com.cydera.notifly.settings.BasePreferences;
import com.cydera.ui.UiThread;
import com.cydera.ui.compat.Versions;

public class NotificationService extends NotificationListenerService {

    /**
     * Created in onCreate with ACQUIRE_CAUSES_WAKEUP, so acquiring it turns the screen on;
     * holdWakeLock releases it soon after, and onDestroy releases it if still held.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Supplies the blacklist read in onNotificationPosted; created in onCreate and cleared in
     * onDestroy.
     */
    private BasePreferences.GlobalSettings settings;

    /**
     * Listens to cancel intents, and cancels the intended notification.
     */
    private BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Null or empty actions are dropped before the comparison below.
            if (intent.getAction() == null || intent.getAction().length() == 0)
                return;

            // Both extras may arrive in one intent; each is handled on its own, and neither waits
            // for a sound.
            if (intent.getAction().equals("com.cydera.notifly.service.ACTION_CANCEL")) {
                // Handles when a Notiflycation must be cancelled
                if (intent.getParcelableExtra("com.cydera.notifly.service.EXTRA_NOTIFLYCATION") != null) {
                    try {
                        dismiss((NotificationInfo) intent.getParcelableExtra("com.cydera.notifly.service.EXTRA_NOTIFLYCATION"), false);
                    } catch (SecurityException securityException) {
                        a_2.a(securityException);
                    }
                }

                // Handles when a package must be removed
                if (intent.getStringExtra("com.cydera.notifly.service.EXTRA_PACKAGE") != null) {
                    try {
                        // Every active notification of the package is dismissed, each wrapped in
                        // its own NotificationInfo.
                        for (StatusBarNotification active : getActiveNotifications())
                            if (intent.getStringExtra("com.cydera.notifly.service.EXTRA_PACKAGE").equals(active.getPackageName()))
                                dismiss(new NotificationInfo(NotificationService.this, active), false);
                    } catch (SecurityException securityException) {
                        a_2.a(securityException);
                    }
                }
            }
        }
    };

    /**
     * Reaches the running listener only through the ACTION_CANCEL broadcast handled by
     * cancelReceiver; a null context or info sends nothing.
     */
    public static void cancelNotifly(Context context, NotificationInfo info) {
        if (context != null && info != null)
            context.sendBroadcast(new Intent("com.cydera.notifly.service.ACTION_CANCEL").putExtra("com.cydera.notifly.service.EXTRA_NOTIFLYCATION", info));
    }

    /**
     * A null or empty package name sends nothing.
     */
    public static void cancelPackage(Context context, String packageName) {
        if (context != null && packageName != null && !packageName.isEmpty())
            context.sendBroadcast(new Intent("com.cydera.notifly.service.ACTION_CANCEL").putExtra("com.cydera.notifly.service.EXTRA_PACKAGE", packageName));
    }

    public static void showNotiflyNotification(Context context, boolean withTitle) {
        // The wearable reply action carries a free-form RemoteInput, but like every intent in this
        // notification it only opens Intro.
        final RemoteInput remoteInput = new RemoteInput.Builder("extra_voice_reply")
                .setAllowFreeFormInput(true).build();

        final NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(
                R.mipmap.ic_launch_white_24dp, null,
                PendingIntent.getActivity(context, 0,
                        new Intent(context, Intro.class),
                        PendingIntent.FLAG_UPDATE_CURRENT))
                .addRemoteInput(remoteInput)
                .build();

        final NotificationCompat.Action dismissAction = new NotificationCompat.Action.Builder(
                R.mipmap.ic_delete_white_24dp, context.getString(R.string.app),
                PendingIntent.getActivity(context, 0,
                        new Intent(context, Intro.class),
                        PendingIntent.FLAG_UPDATE_CURRENT))
                .build();

        final NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender()
                .addAction(replyAction).addAction(dismissAction);

        final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, Intro.class), PendingIntent.FLAG_UPDATE_CURRENT);
        final String[] titles = new String[]{
                context.getString(R.string.notifly_1),
                context.getString(R.string.notifly_2),
                context.getString(R.string.notifly_3)
        };
        final String[] subtitles = new String[]{
                context.getString(R.string.notifly_1_description),
                context.getString(R.string.notifly_2_description),
                context.getString(R.string.notifly_3_description)
        };
        // index is 0, 1 or 2: a random value below 1 times 3 truncates to at most 2, and Math.min
        // keeps it inside both arrays if their lengths differ.
        final int index = (int) (Math.random() * Math.min(titles.length, subtitles.length));

        // From O on a notification needs a channel to be shown
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("com.cydera.notifly.DEMO", context.getString(R.string.app), NotificationManager.IMPORTANCE_DEFAULT));

        // The channel ID matches the channel created above on O and later; earlier releases do not
        // use channels.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.cydera.notifly.DEMO")
                .setColor(Color.WHITE)
                .setSmallIcon(R.mipmap.ic_notifications_white_24dp)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.img_notifly_white_512px))
                .extend(wearableExtender)
                .setAutoCancel(true)
                .setContentTitle(withTitle ? titles[index] : context.getString(R.string.app))
                .setContentText(withTitle ? subtitles[index] : context.getString(R.string.app_description))
                .setContentIntent(contentIntent);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // A fixed notification ID means a new demo replaces the previous one instead of stacking.
        notificationManager.notify(12052015, builder.build());
    }

    /**
     * Scans the running services for this class name; any exception leaves the result false.
     */
    public static boolean isServiceRunning(Context context) {
        boolean result = false;

        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
                if (NotificationService.class.getName().equals(service.service.getClassName())) {
                    result = true;
                    break;
                }
            }
        } catch (Exception exception) {
            a_2.a(exception);
        }

        return result;
    }

    public static boolean sendReply(Context context, NotificationInfo.NotificationAction action, final CharSequence message) {
        // Only actions that accept free-form input are used; anything else returns false without
        // sending.
        if (action == null || !action.hasFreeFormInput())
            return false;

        NotificationInfo.RemoteInputData[] remoteInputData = action.getRemoteInputs();
        // Platform RemoteInput objects are rebuilt from the stored data so addResultsToIntent can
        // file the reply under each result key.
        RemoteInput[] remoteInputs = new RemoteInput[remoteInputData.length];
        for (int i = 0, j = remoteInputData.length; i < j; i++) {
            remoteInputs[i] = new RemoteInput.Builder(remoteInputData[i].getResultKey())
                    .setAllowFreeFormInput(remoteInputData[i].isFreeFormInput())
                    .setLabel(remoteInputData[i].getLabel())
                    .setChoices(remoteInputData[i].getChoices())
                    .build();
        }

        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bundle bundle = new Bundle();
        // The same message is stored under every free-form input's result key; choice-only inputs
        // get no value.
        for (RemoteInput remoteInput : remoteInputs) {
            if (remoteInput == null || !remoteInput.getAllowFreeFormInput())
                continue;

            bundle.putCharSequence(remoteInput.getResultKey(), message);
        }
        // The results go into the fill-in intent, which send merges into the action's
        // PendingIntent.
        RemoteInput.addResultsToIntent(remoteInputs, intent, bundle);

        try {
            // true only means the intent was sent; a cancelled PendingIntent ends in false.
            action.getActionIntent().send(context, 0, intent);
            return true;
        } catch (PendingIntent.CanceledException exception) {
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * Acquires the wake lock and posts its release to the UI thread.
     */
    public void holdWakeLock() {
        // Acquired without a timeout; the release posted below keeps the lock held only until that
        // queued task runs on the UI thread.
        if (wakeLock != null) {
            wakeLock.acquire();
        }

        UiThread.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The isHeld check skips a lock that is no longer held, such as one already
                    // released in onDestroy.
                    if (wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                } catch (Exception exception) {
                    a_2.a(exception);
                }
            }
        });
    }

    /**
     * Cancel a given {@link NotificationInfo} at the system.
     *
     * @param info  notification to dismiss.
     * @param sound whether to wait for the notification's sound before cancelling.
     */
    public void dismiss(NotificationInfo info, boolean sound) {
        if (info == null) {
            Log.e(getClass().getName(), "cancel() - Notiflycation was null.");
            return;
        }

        // With sound, the cancel is posted to the UI thread after the delay Scheduler.schedule
        // works out from the notification's sound and 2000, and then runs through the immediate
        // branch.
        if (sound) {
            UiThread.post(new Runnable() {
                // The Runnable keeps its own reference, set through withInfo, and drops it once it
                // has run.
                private NotificationInfo info;

                public Runnable withInfo(NotificationInfo info) {
                    this.info = info;
                    return this;
                }

                @Override
                public void run() {
                    if (info == null) {
                        Log.e(getClass().getName(), "run() - Notiflycation reference was null.");
                        return;
                    }

                    dismiss(info, false);
                    info = null;
                }
            }.withInfo(info), Scheduler.schedule(this, info.getSound(), 2000));
        } else {
            try {
                // Key-based cancelling is used where the Versions check allows it; otherwise
                // package, tag and id identify the notification.
                if (Versions.isNotificationKeyApi()) {
                    if (Versions.needsShownWorkaround()) {
                        // Marks the notification as shown before cancelling it
                        setNotificationsShown(new String[]{info.getKey()});
                        cancelNotification(info.getKey());
                    } else {
                        // Cancel by key
                        cancelNotification(info.getKey());
                    }
                } else {
                    // Cancel by package, tag and id
                    cancelNotification(info.getPackageName(), info.getTag(), info.getId());
                }
            } catch (Exception exception) {
                // Errors from the cancel calls are logged and not rethrown.
                Log.e(getClass().getName(), "cancel()", exception);
                a_2.a(exception);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        settings = new BasePreferences.GlobalSettings(this);
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "com.cydera.notifly.POWER_TAG");

        // Only senders holding the CANCEL permission reach cancelReceiver, which turns
        // cancelNotifly and cancelPackage requests into dismiss calls.
        registerReceiver(cancelReceiver, new IntentFilter("com.cydera.notifly.service.ACTION_CANCEL"), "com.cydera.notifly.permission.CANCEL", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if (wakeLock != null && wakeLock.isHeld())
                wakeLock.release();
            wakeLock = null;
        } catch (Exception exception) {
            a_2.a(exception);
        }

        // Pairs with the registration in onCreate; unregisterReceiver throws for a receiver that
        // is not registered.
        unregisterReceiver(cancelReceiver);
        cancelReceiver = null;
        settings = null;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // A null notification or a matching blacklist check stops processing before any
        // NotificationInfo is built.
        if (sbn == null || Blacklist.contains(this, settings.getBlacklist())) return;

        try {
            NotificationInfo info = new NotificationInfo(this, sbn);
            AppRegistry.NotificationApp app = info.getApp();

            // Notifications with no registered app are left untouched.
            if (app == null) return;

            AppRegistry.AppBehavior behavior = app.getBehavior();

            // Disabled or ignored notifications are not shown. Ignored ones of an enabled app are
            // still cancelled after their sound when cancel is on. A disabled app's notifications
            // stay in the tray.
            if (behavior.isDisabled(this) || behavior.shouldIgnore(this, info)) {
                if (behavior.isCancel(this) && !behavior.isDisabled(this))
                    try {
                        dismiss(info, true);
                    } catch (SecurityException exception) {
                        a_2.a(exception);
                    }
            } else {
                // A shown notification goes to the app's notifier first, may then wake the screen,
                // and is cancelled from the tray after its sound when cancel is on.
                app.getNotifier().post(this, info);
                if (behavior.getSettings(this).isWake()) {
                    holdWakeLock();
                }

                if (behavior.isCancel(this))
                    try {
                        dismiss(info, true);
                    } catch (SecurityException exception) {
                        a_2.a(exception);
                    }
            }
        } catch (Exception exception) {
            // A failure while handling one notification does not propagate out of the callback.
            a_2.a(exception);
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (sbn == null) return;

        try {
            NotificationInfo info = new NotificationInfo(this, sbn);
            AppRegistry.NotificationApp app = info.getApp();

            if (app == null) return;

            AppRegistry.AppBehavior behavior = app.getBehavior();

            // The notifier's entry is cancelled only when the notification was shown and left in
            // the tray: not cancelled by this service, not disabled, not ignored, and isBinded
            // true. With cancel on, the removal may come from this service's own dismiss, so the
            // shown entry is not closed.
            if (!behavior.isCancel(this) && !behavior.isDisabled(this) && !behavior.shouldIgnore(this, info) && behavior.isBinded(this)) {
                app.getNotifier().cancel(this, info);
            }
        } catch (Exception exception) {
            a_2.a(exception);
        }
    }
}
