package com.cydera.notifly.view;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cydera.notifly.R;
import com.cydera.notifly.activity.Apps;
import com.cydera.notifly.flyper.service.FlyperService;
import com.cydera.notifly.service.NotificationService;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as it joins itself: a Telegram notification reaches the NotificationService
 * Robolectric builds, the FlyperService intent that service starts is handed to a FlyperService
 * built the same way, and the card is worked through the views in the windows it adds.
 */
public abstract class FlyperHarness {
    static final String TELEGRAM = "org.telegram.messenger";
    static final String REPLY = "org.telegram.messenger.REPLY";
    static final String KEY = "reply_text";

    Application app;
    ServiceController<FlyperService> flyper;
    private int commands;

    @Before
    public void installTelegram() {
        app = RuntimeEnvironment.getApplication();
        Apps.install(TELEGRAM, "Telegram");
    }

    /** The intent as the receiving side gets it: written to a Parcel and read back. */
    public static Intent acrossProcesses(Intent sent) {
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return intent;
    }

    /** Telegram's reply action: a free-form RemoteInput on a mutable broadcast. */
    PendingIntent replyIntent(int code) {
        return PendingIntent.getBroadcast(app, code, new Intent(REPLY), PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Posts a Telegram notification, with its reply and any further wear actions, to the listener and
     * returns the FlyperService intent it starts.
     */
    Intent post(int id, String title, String text, PendingIntent reply, NotificationCompat.Action... wear) {
        NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.mipmap.ic_close_white_24dp, "Reply", reply)
                .addRemoteInput(new RemoteInput.Builder(KEY).setAllowFreeFormInput(true).build()).build();
        Notification notification = new NotificationCompat.Builder(app, "chat").setSmallIcon(R.mipmap.ic_close_white_24dp)
                .setContentTitle(title).setContentText(text)
                .extend(new NotificationCompat.WearableExtender().addAction(action).addActions(Arrays.asList(wear))).build();
        StatusBarNotification sbn = new StatusBarNotification(TELEGRAM, TELEGRAM, id, null, Process.myUid(), 0,
                notification, Process.myUserHandle(), null, System.currentTimeMillis());
        Robolectric.buildService(NotificationService.class).create().get().onNotificationPosted(sbn);
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("the listener started no FlyperService", intent);
        return intent;
    }

    /**
     * Hands an intent the app started to FlyperService, creating the service on the first. It
     * crosses a Parcel, as it does between processes on a device.
     */
    void deliver(Intent sent) {
        Intent intent = acrossProcesses(sent);
        if (flyper == null) {
            flyper = Robolectric.buildService(FlyperService.class, intent).create();
        } else {
            flyper.withIntent(intent);
        }
        flyper.startCommand(0, ++commands);
        idle();
    }

    /** Hands FlyperService the next intent the app itself started. */
    Intent deliverNext() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no intent was started", intent);
        deliver(intent);
        return intent;
    }

    static List<View> windows() {
        return new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WINDOW_SERVICE))).getViews());
    }

    /** The window holding the given view id, or null. */
    static View window(int id) {
        for (View view : windows()) {
            if (view.findViewById(id) != null) return view;
        }
        return null;
    }

    static View head() {
        for (View view : windows()) {
            if (view.findViewById(R.id.badge) != null && view.findViewById(R.id.notifly) == null && view.findViewById(R.id.pager) == null) return view;
        }
        return null;
    }

    /** The first TextView under root whose text is the given text, or null. */
    static TextView text(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Picks the item with the given title in the open overflow menu (its own window). */
    static void pick(String title) {
        for (View view : windows()) {
            ListView list = list(view);
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                if (title.equals(list.getAdapter().getItem(i).toString())) {
                    list.performItemClick(list.getChildAt(i), i, i);
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("no open menu offers " + title);
    }

    private static ListView list(View root) {
        if (root instanceof ListView) return (ListView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            ListView found = list(((ViewGroup) root).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
