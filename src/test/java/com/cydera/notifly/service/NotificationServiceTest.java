/*
 * Tests NotificationService as Android would drive it, with onNotificationPosted and
 * onNotificationRemoved. Each request it starts for FlyperService is read back through a Parcel,
 * and its action, head id and NotificationInfo are checked. Per-app and global settings are
 * changed between posts to cover the disable, block, bind, cancel, wake, grouping and blacklist
 * rules. Other tests cover the cancel broadcast, the reply path and the demo notification.
 */
package com.cydera.notifly.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;

import com.cydera.notifly.R;
import com.cydera.notifly.apps.AppRegistry;
import com.cydera.notifly.flyper.service.FlyperService;
import com.cydera.notifly.model.NotificationInfo;
import com.cydera.notifly.settings.BasePreferences;
import com.cydera.notifly.view.FlyperHarness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The notification job: a supported app's notification, handed to the NotificationService Android creates, becomes a
 * FlyperService head request; its gates, removal, cancel, reply, wake, blacklist and the demo notification.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    private static final String TELEGRAM = "org.telegram.messenger";
    /**
     * The same key both builds the reply RemoteInput and reads the sent text back, so the two must
     * match.
     */
    private static final String RESULT_KEY = "reply_text";

    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationService service;

    @Before
    public void create() {
        // A fresh service per test, so each test starts with an empty set of active notifications.
        service = Robolectric.buildService(NotificationService.class).create().get();
    }

    /** A notification as a messaging app posts it: title, text, a wear reply action with a free-form input, a wear page. */
    private StatusBarNotification posted(String pkg, int id, String title, String text, Uri sound) {
        // Using id as the request code gives each notification its own PendingIntent.
        PendingIntent replyIntent = PendingIntent.getActivity(app, id, new Intent("reply." + pkg), PendingIntent.FLAG_MUTABLE);
        NotificationCompat.Action reply = new NotificationCompat.Action.Builder(0, "Reply", replyIntent)
                .addRemoteInput(new RemoteInput.Builder(RESULT_KEY).setLabel("Reply").setAllowFreeFormInput(true).build()).build();
        Notification notification = new NotificationCompat.Builder(app, "chats").setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(title).setContentText(text)
                .extend(new NotificationCompat.WearableExtender().addAction(reply)
                        .addPage(new NotificationCompat.Builder(app, "chats").setContentTitle("Earlier").build())).build();
        notification.sound = sound; // the notification's own sound, as apps set it before channels
        // Uid 10100, pid 0, no tag and no group key override; the key the tests compare comes from
        // these fields.
        return new StatusBarNotification(pkg, pkg, id, null, 10_100, 0, notification, Process.myUserHandle(), null, System.currentTimeMillis());
    }

    private StatusBarNotification posted(String title) {
        // The title's hash is the id, so different titles give different notification keys while
        // the same title reuses one.
        return posted(TELEGRAM, title.hashCode(), title, title + ": hi", null);
    }

    /** The next FlyperService request, passed through a Parcel as Android delivers a service intent. */
    private Intent nextRequest() {
        Intent sent = shadowOf(app).getNextStartedService();
        // Returns null when nothing was started, which the tests use to show a gate stopped the
        // post.
        if (sent == null) return null;
        assertEquals(FlyperService.class.getName(), sent.getComponent().getClassName());
        Intent delivered = FlyperHarness.acrossProcesses(sent);
        delivered.setExtrasClassLoader(NotificationInfo.class.getClassLoader());
        return delivered;
    }

    private BasePreferences.AppSettings telegram() {
        return new BasePreferences.AppSettings(app, TELEGRAM);
    }

    private static long id(Intent request) {
        // Long.MIN_VALUE marks a missing id, which cannot be confused with a real hash.
        return request.getLongExtra("com.cydera.flyper.ID", Long.MIN_VALUE);
    }

    private static NotificationInfo info(Intent request) {
        return request.getParcelableExtra("com.cydera.flyper.DATA");
    }

    /** The keys of the notifications the system still shows. */
    private List<String> keys() {
        List<String> keys = new ArrayList<>();
        // Reflects the active notifications added to the service's shadow, after any cancels have
        // taken effect.
        for (StatusBarNotification sbn : service.getActiveNotifications()) keys.add(sbn.getKey());
        return keys;
    }

    @Test
    public void postedNotificationBecomesHeadRequestAndReplyReachesTheApp() {
        StatusBarNotification sbn = posted(TELEGRAM, 7, "Ann (2)", "Ann: hi", null);
        service.onNotificationPosted(sbn);

        Intent request = nextRequest();
        assertEquals("com.cydera.flyper.SHOW", request.getAction());
        // Without grouping, the head id is the hash of the package plus conversation name: "Ann
        // (2)" becomes "org.telegram.messenger.Ann".
        assertEquals("org.telegram.messenger.Ann".hashCode(), id(request));
        NotificationInfo info = info(request);
        assertEquals(sbn.getKey(), info.getKey());
        assertEquals("Ann", info.getConversation());
        assertEquals("Ann: hi", info.getText().toString());
        assertEquals("Earlier", info.getPages()[0].getTitle().toString());
        assertTrue(info.toString().contains("pages: 1"));
        // One post starts exactly one request.
        assertNull(shadowOf(app).getNextStartedService());
        // The wake setting is off, so the wake lock is never held.
        assertEquals(0, shadowOf(ShadowPowerManager.getLatestWakeLock()).getTimesHeld());

        // The reply from the head's data fills the app's RemoteInput and sends its PendingIntent.
        assertTrue(NotificationService.sendReply(app, info.getWearReplyAction(), "on my way"));
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals("reply." + TELEGRAM, sent.getAction());
        assertEquals("on my way", RemoteInput.getResultsFromIntent(sent).getCharSequence(RESULT_KEY).toString());

        // Grouping on: one head per app, its id the package's hash.
        new BasePreferences.GlobalSettings(app).setGrouping(true);
        service.onNotificationPosted(posted("Bob"));
        // With grouping on, Bob's conversation gets the package hash as its id, so every Telegram
        // post shares one head.
        assertEquals(TELEGRAM.hashCode(), id(nextRequest()));
    }

    @Test
    public void disabledAppAndBlockedConversationGetNoHead() {
        // A disabled app gets no head. Blocking "Ann" stops only that conversation, and Bob still
        // gets his own head.
        telegram().setDisabled(true);
        service.onNotificationPosted(posted("Ann"));
        assertNull(nextRequest());

        telegram().setDisabled(false);
        telegram().block("Ann");
        service.onNotificationPosted(posted("Ann"));
        assertNull(nextRequest());
        service.onNotificationPosted(posted("Bob"));
        assertEquals("org.telegram.messenger.Bob".hashCode(), id(nextRequest()));
    }

    @Test
    public void removedNotificationRemovesTheHeadOnlyWhenBinded() {
        StatusBarNotification sbn = posted("Ann");
        // While the app is not binded, a removed notification leaves its head alone.
        service.onNotificationRemoved(sbn);
        assertNull(nextRequest());

        telegram().setBinded(true);
        service.onNotificationRemoved(sbn);
        Intent request = nextRequest();
        // Once binded, removal sends REMOVE with the same conversation id that the head was shown
        // under.
        assertEquals("com.cydera.flyper.REMOVE", request.getAction());
        assertEquals("org.telegram.messenger.Ann".hashCode(), id(request));
    }

    @Test
    public void cancelSettingDismissesTheSystemNotificationAfterItsSound() {
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        // The sound is given a 3000 ms duration. The system notification is dismissed 3000 ms
        // after the post, so it is still there at 2999 ms and gone 1 ms later.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, sound), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        StatusBarNotification sbn = posted(TELEGRAM, 7, "Ann", "Ann: hi", sound);
        shadowOf(service).addActiveNotification(sbn);
        telegram().setCancel(true);

        service.onNotificationPosted(sbn);
        assertNotNull(nextRequest());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertEquals(1, service.getActiveNotifications().length);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(0, service.getActiveNotifications().length);
    }

    @Test
    public void cancelBroadcastFromDeliverDismissesThatNotificationOrThePackage() {
        StatusBarNotification ann = posted("Ann"), bob = posted("Bob");
        StatusBarNotification tweet1 = posted("com.twitter.android", 1, "news", "a: b", null);
        StatusBarNotification tweet2 = posted("com.twitter.android", 2, "more", "c: d", null);
        for (StatusBarNotification sbn : Arrays.asList(ann, bob, tweet1, tweet2)) shadowOf(service).addActiveNotification(sbn);

        // The receiver takes the cancel broadcast only from holders of the app's signature permission.
        List<String> permissions = new ArrayList<>();
        // Collects the permission of each receiver registered for the cancel action; exactly one
        // is expected.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers())
            if (receiver.intentFilter.hasAction("com.cydera.notifly.service.ACTION_CANCEL")) permissions.add(receiver.broadcastPermission);
        assertEquals(Collections.singletonList("com.cydera.notifly.permission.CANCEL"), permissions);

        // Twitter's notifier cancels the one notification (cancelNotifly)...
        AppRegistry.forPackage("com.twitter.android").getNotifier().deliver(app, new NotificationInfo(app, tweet1));
        // The cancel arrives as a broadcast, so the looper must run before the active list
        // changes.
        shadowOf(Looper.getMainLooper()).idle();
        // Twitter's delivery cancels only tweet1 and leaves tweet2 and both Telegram
        // notifications.
        assertEquals(Arrays.asList(ann.getKey(), bob.getKey(), tweet2.getKey()), keys());

        // ...Telegram's every notification of its package (cancelPackage).
        AppRegistry.forPackage(TELEGRAM).getNotifier().deliver(app, new NotificationInfo(app, ann));
        shadowOf(Looper.getMainLooper()).idle();
        // Telegram's delivery cancels every Telegram notification, Ann's and Bob's, and leaves
        // tweet2.
        assertEquals(Collections.singletonList(tweet2.getKey()), keys());
    }

    @Test
    public void demoNotificationComesBackAsNotiflyHead() {
        // Posts the demo notification through the real NotificationManager, and it is then handed
        // back to the service as if Android had reported it.
        NotificationService.showNotiflyNotification(app, true);
        StatusBarNotification[] shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
        assertEquals(1, shown.length);
        assertEquals(12052015, shown[0].getId());

        service.onNotificationPosted(shown[0]);
        Intent request = nextRequest();
        // The demo keeps its notification id as the head id instead of a conversation hash.
        assertEquals(12052015L, id(request));
        NotificationInfo info = info(request);
        assertEquals("com.cydera.notifly", info.getPackageName());
        // Its title is any one of the three notifly strings, so the test accepts each of them.
        assertTrue(Arrays.asList(app.getString(R.string.notifly_1), app.getString(R.string.notifly_2), app.getString(R.string.notifly_3))
                .contains(info.getTitle().toString()));
    }

    @Test
    public void wakeSettingHoldsTheWakeLockUntilTheMainThreadRuns() {
        telegram().setWake(true);
        service.onNotificationPosted(posted("Ann"));
        assertNotNull(nextRequest());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // With wake on, the post holds a wake lock until the main looper runs.
        assertTrue(lock.isHeld());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(lock.isHeld());
    }

    @Test
    public void noHeadWhileABlacklistedAppIsInTheForeground() {
        new BasePreferences.GlobalSettings(app).setBlacklist(Collections.singleton("com.android.chrome"));
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // Chrome came to the foreground 2 s ago and is blacklisted, so the post gets no head.
        shadowOf(usage).addEvent("com.android.chrome", System.currentTimeMillis() - 2000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        service.onNotificationPosted(posted("Ann"));
        assertNull(nextRequest());

        // A later move to the background means Chrome is no longer in front, and the same post now
        // gets a head.
        shadowOf(usage).addEvent("com.android.chrome", System.currentTimeMillis() - 1000, UsageEvents.Event.MOVE_TO_BACKGROUND);
        service.onNotificationPosted(posted("Ann"));
        assertNotNull(nextRequest());
    }
}
