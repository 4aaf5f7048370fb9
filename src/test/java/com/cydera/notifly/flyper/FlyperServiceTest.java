/*
 * Tests floating heads through the real entry point. WhatsApp's notifier posts a message, and the
 * FlyperService intent it starts is delivered to a single ServiceController, which is reused so
 * that heads add up across posts. After each start the main looper runs, and the views in the
 * shadow window manager are read back. Heads are recognised by their badge view and popups by
 * their notifly view. Touch and key events are sent to those views, and the window list, layout
 * params, settings and the service's self-stop show the outcome.
 */
package com.cydera.notifly.flyper;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cydera.flyper.Flyper;
import com.cydera.notifly.R;
import com.cydera.notifly.activity.Apps;
import com.cydera.notifly.apps.AppRegistry;
import com.cydera.notifly.flyper.service.FlyperService;
import com.cydera.notifly.model.NotificationInfo;
import com.cydera.notifly.settings.BasePreferences.GlobalSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Floating heads as the app drives them: WhatsApp's notifier starts FlyperService with the message, and the
 * heads, popups and trash show up as windows in the window manager.
 */
@RunWith(RobolectricTestRunner.class)
public class FlyperServiceTest {
    private static final String WHATSAPP = "com.whatsapp";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<FlyperService> controller;
    /**
     * Grows with every start command, so each delivered intent gets a new start id.
     */
    private int startId;

    @Before
    public void installWhatsApp() {
        // Registers WhatsApp with the label "WhatsApp", which the first test expects to see in the
        // popup's name field.
        Apps.install(WHATSAPP, "WhatsApp");
    }

    @After
    public void destroyService() {
        // Stops its Poller, which the system would do once the service has stopped itself
        if (controller != null) controller.destroy();
    }

    /**
     * A WhatsApp chat message as WhatsApp posts it: title and text, and a wear reply action with free-form input.
     */
    private NotificationInfo message(String title, String text) {
        // Mutable, so the reply text can be filled in; the wear action with a remote input is what
        // makes the popup show its reply field.
        PendingIntent reply = PendingIntent.getBroadcast(app, 0, new Intent("reply"), PendingIntent.FLAG_MUTABLE);
        Notification notification = new NotificationCompat.Builder(app, "chats").setSmallIcon(R.mipmap.ic_close_white_24dp)
                .setContentTitle(title).setContentText(text)
                .extend(new NotificationCompat.WearableExtender().addAction(new NotificationCompat.Action.Builder(0, "Reply", reply)
                        .addRemoteInput(new RemoteInput.Builder("text").setLabel("Reply").build()).build()))
                .build();
        // Uses the StatusBarNotification constructor that takes a score (0) ahead of the
        // notification.
        return new NotificationInfo(app, new StatusBarNotification(WHATSAPP, WHATSAPP, 1, null, 0, 0, 0, notification,
                Process.myUserHandle(), System.currentTimeMillis()));
    }

    /**
     * WhatsApp's notifier posts the message; the FlyperService intent it starts is handed to the service.
     */
    private FlyperService post(NotificationInfo info) {
        // Posting only queues a service start; start() hands that intent to the service.
        AppRegistry.forPackage(WHATSAPP).getNotifier().post(app, info);
        return start(shadowOf(app).getNextStartedService());
    }

    private FlyperService start(Intent intent) {
        assertNotNull(intent);
        // The first request creates the service and later ones reuse it with the new intent, so
        // one service holds every head, as on a device.
        controller = controller == null ? Robolectric.buildService(FlyperService.class, intent).create() : controller.withIntent(intent);
        controller.startCommand(0, ++startId);
        // Runs the work the start command posted to the main thread, so windows are added before
        // the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private List<View> windows() {
        // Every view added through the window manager, in the order it was added: heads, popups
        // and the trash.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private List<View> heads() {
        List<View> heads = new ArrayList<>();
        for (View window : windows()) {
            // Only heads have a badge, which tells them apart from popups and the trash.
            if (window.findViewById(R.id.badge) != null) heads.add(window);
        }
        return heads;
    }

    private View popup() {
        for (View window : windows()) {
            if (window.findViewById(R.id.notifly) != null) return window;
        }
        return null;
    }

    /**
     * Window positions and sizes live in the WindowManager.LayoutParams each view was added with.
     */
    private static WindowManager.LayoutParams at(View window) {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    private static void touch(View window, int action, float x, float y) {
        touch(window, 0, action, x, y);
    }

    private static void touch(View window, long downTime, int action, float x, float y) {
        // downTime is used as the event time too. Passing the same downTime to two events lets a
        // test make them look like one gesture.
        MotionEvent event = MotionEvent.obtain(downTime, downTime, action, x, y, 0);
        window.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void tap(View head, long downTime) {
        // A tap is a down and an up at the head's own window position, with no movement between
        // them.
        touch(head, downTime, MotionEvent.ACTION_DOWN, at(head).x, at(head).y);
        touch(head, downTime, MotionEvent.ACTION_UP, at(head).x, at(head).y);
    }

    private static void tap(View head) {
        tap(head, 0);
    }

    @Test
    public void postShowsHeadWhoseTapOpensTheBoundPopupAndBackClosesIt() {
        FlyperService service = post(message("Anna", "see you at 8"));

        // Once running in the foreground, the service shows a notification titled with the
        // app_majority string.
        assertEquals(app.getString(R.string.app_majority),
                shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, windows().size());
        View head = heads().get(0);
        int size = app.getResources().getDimensionPixelSize(R.dimen.size_m);
        assertEquals(size, at(head).width);
        // A new head of size size_m sits flush with the right screen edge: for a screen 1080 wide
        // and a head 150 wide, x is 930.
        assertEquals(Flyper.Screen.getWidth(app) - size, at(head).x);

        tap(head);
        View popup = popup();
        assertNotNull(popup);
        assertEquals(2, windows().size());
        assertEquals("WhatsApp", ((TextView) popup.findViewById(R.id.name)).getText().toString());
        assertTrue(((TextView) popup.findViewById(R.id.subtext)).getText().toString().contains("see you at 8"));
        assertEquals(View.VISIBLE, popup.findViewById(R.id.reply).getVisibility());
        // Only the adjust bits are compared, because softInputMode also holds state bits.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, at(popup).softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        assertTrue((at(popup).flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0);

        // Back needs both the down and the up before the popup closes.
        popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertNull(popup());
        assertEquals(List.of(head), windows());

        // A touch outside closes it as well, and the tap on the head that made it does not reopen it
        tap(head);
        // The outside touch and the next head tap share down time 5. The test expects that tap not
        // to reopen the popup.
        touch(popup(), 5, MotionEvent.ACTION_OUTSIDE, 0, 0);
        assertNull(popup());
        tap(head, 5);
        assertNull(popup());
        // Closing a popup leaves the head, so the service keeps running.
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void dragReleasedOverTheTrashRemovesTheHeadAndStopsTheService() {
        FlyperService service = post(message("Anna", "hi"));
        View head = heads().get(0);
        float x = at(head).x;
        float y = at(head).y;

        touch(head, MotionEvent.ACTION_DOWN, x, y);
        // A 100 px move to the left starts a drag, which adds the trash window.
        touch(head, MotionEvent.ACTION_MOVE, x - 100, y);
        assertEquals("the trash shows while dragging", 2, windows().size());
        // The trash is whichever of the two windows is not the head.
        View trash = windows().get(windows().get(0) == head ? 1 : 0);
        // Puts the head's centre on the trash's centre: with the trash at x 400 and 200 wide and
        // the head 100 wide, x is 400 + 100 - 50 = 450.
        float overX = at(trash).x + at(trash).width / 2f - at(head).width / 2f;
        float overY = at(trash).y + at(trash).height / 2f - at(head).height / 2f;
        touch(head, MotionEvent.ACTION_MOVE, overX, overY);
        touch(head, MotionEvent.ACTION_UP, overX, overY);

        // With its last head dropped on the trash, the service removes every window and stops
        // itself.
        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void dragReleasedOnTheRightHalfSnapsToTheRightEdgeAndStoresTheSide() {
        GlobalSettings settings = new GlobalSettings(app);
        // Setting 1 places a new head at the left edge (x 0), as the next assertion checks.
        settings.setAlignHorizontal(1);
        post(message("Anna", "hi"));
        View head = heads().get(0);
        assertEquals(0, at(head).x);
        int width = Flyper.Screen.getWidth(app);
        float y = at(head).y;

        touch(head, MotionEvent.ACTION_DOWN, 0, y);
        // Three quarters of the screen width is in the right half, so the release snaps the head
        // to the right edge and not back to the left.
        touch(head, MotionEvent.ACTION_MOVE, width * .75f, y - 10);
        touch(head, MotionEvent.ACTION_UP, width * .75f, y - 10);

        assertEquals(List.of(head), windows());
        assertEquals(width - at(head).width, at(head).x);
        // The side is stored as 2 and the head's new y as the position, so later heads can start
        // there.
        assertEquals(2, settings.getSide());
        assertEquals(at(head).y, settings.getPosition(-1, 0));
        assertEquals("the badge turns away from the edge", Gravity.START | Gravity.TOP,
                ((FrameLayout.LayoutParams) head.findViewById(R.id.badge).getLayoutParams()).gravity);
    }

    @Test
    public void closeAllFromTheForegroundNotificationRemovesEveryHeadAndStopsTheService() {
        post(message("Anna", "hi"));
        FlyperService service = post(message("Ben", "yo"));
        assertEquals(2, heads().size());

        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.app_close_all), foreground.extras.getString(Notification.EXTRA_TEXT));
        // The foreground notification's content intent is sent back to the same service as a
        // start, and that closes every head.
        start(shadowOf(foreground.contentIntent).getSavedIntent());

        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void autoCloseClosesTheHeadOfTheAppComingToTheForegroundAtThePollersTick() {
        // With auto close on, the Poller checks which app is in the foreground and closes that
        // app's heads.
        new GlobalSettings(app).setAutoClose(true);
        FlyperService service = post(message("Anna", "hi"));
        tap(heads().get(0));
        assertEquals(2, windows().size());

        // WhatsApp comes to the foreground 1 ms before now, while its head's popup is open.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(WHATSAPP, System.currentTimeMillis() - 1,
                UsageEvents.Event.MOVE_TO_FOREGROUND);
        // At 2900 ms the head and popup are still there; by 3000 ms they are gone, so the check
        // falls between those two points.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(2, windows().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertTrue("closed even with its popup open", windows().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * Anna's head is opened, so the windows are two heads plus one popup.
     */
    @Test
    public void removePackageKeepsTheHeadWhosePopupIsOpen() {
        NotificationInfo anna = message("Anna", "hi");
        post(anna);
        View open = heads().get(0);
        FlyperService service = post(message("Ben", "yo"));
        tap(open);
        assertEquals(3, windows().size());

        // Cancelling Anna's notification through WhatsApp's notifier starts a removal request that
        // the next start delivers. Ben's head goes, and the head with an open popup stays.
        AppRegistry.forPackage(WHATSAPP).getNotifier().cancel(app, anna);
        start(shadowOf(app).getNextStartedService());

        assertEquals(List.of(open), heads());
        assertNotNull(popup());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }
}
