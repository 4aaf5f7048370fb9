package com.cydera.notifly.activity;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;

import com.cydera.notifly.service.NotificationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The system's part for the settings tests: an installed WhatsApp, and its chat messages handed to
 * the app's NotificationService as the notification listener would get them.
 */
final class Phone {

    static final String WHATSAPP = "com.whatsapp";

    private Phone() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** WhatsApp installed with a launcher activity. */
    static void installWhatsApp() throws Exception {
        Apps.install(WHATSAPP, "WhatsApp");
        ShadowPackageManager packages = shadowOf(app().getPackageManager());
        ComponentName main = new ComponentName(WHATSAPP, WHATSAPP + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, filter);
    }

    /**
     * A WhatsApp message from the conversation {@code title}, with a wear reply, posted to a new
     * NotificationService; returns the FlyperService intent it starts (a head), or null.
     */
    static Intent post(String title) {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ;
        PendingIntent reply = PendingIntent.getActivity(app(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(app(), "chat")
                .setSmallIcon(android.R.drawable.sym_def_app_icon).setContentTitle(title).setContentText("hi")
                .extend(new NotificationCompat.WearableExtender().addAction(
                        new NotificationCompat.Action.Builder(0, "Reply", reply)
                                .addRemoteInput(new RemoteInput.Builder("reply").setLabel("Reply").build()).build()))
                .build();
        Robolectric.buildService(NotificationService.class).create().get().onNotificationPosted(
                new StatusBarNotification(WHATSAPP, WHATSAPP, 1, null, 0, 0, notification,
                        Process.myUserHandle(), null, System.currentTimeMillis()));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }
}
