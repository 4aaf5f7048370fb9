/*
 * Holds the head windows in a map by key, plus a trash list built once and shared by every head.
 * onStartCommand turns each intent into a call on the subclass or a close, and stops the service
 * whenever the map is empty afterwards. createFlyper builds and links a head, popup and overlay
 * from the subclass builders and registers the head. Head.destroy reports back through
 * onFlyperDestroyed, which removes the head. The service goes foreground in onCreate and destroys
 * the heads and trashes in onDestroy.
 */
package com.cydera.flyper.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;

import com.cydera.flyper.Flyper;
import com.cydera.flyper.Head;
import com.cydera.flyper.Overlay;
import com.cydera.flyper.Popup;
import com.cydera.flyper.Trash;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Foreground service that keeps the flypers: one head per key, each with its popup, and the
 * trashes they share. Requests arrive as intents:
 * {@code com.cydera.flyper.SHOW} and {@code com.cydera.flyper.UPDATE} (long {@code com.cydera.flyper.ID},
 * Parcelable {@code com.cydera.flyper.DATA}), {@code com.cydera.flyper.CLOSE} (ID, boolean
 * {@code com.cydera.flyper.FORCE}) and {@code com.cydera.flyper.CLOSE_ALL}. It stops itself once
 * the last head is gone.
 */
public abstract class BaseFlyperService extends Service {
    /**
     * Intent actions and extras shared by the static helpers and onStartCommand.
     */
    private static final String ACTION_SHOW = "com.cydera.flyper.SHOW";
    private static final String ACTION_UPDATE = "com.cydera.flyper.UPDATE";
    private static final String ACTION_CLOSE = "com.cydera.flyper.CLOSE";
    private static final String ACTION_CLOSE_ALL = "com.cydera.flyper.CLOSE_ALL";
    private static final String EXTRA_ID = "com.cydera.flyper.ID";
    private static final String EXTRA_DATA = "com.cydera.flyper.DATA";
    private static final String EXTRA_FORCE = "com.cydera.flyper.FORCE";
    private static final String CHANNEL = "flyper";
    private static final int NOTIFICATION_ID = 1337;

    /**
     * The heads by key.
     */
    protected Map<Long, Flyper> flypers;

    /**
     * Built with the first head and handed by reference to every head through attach; it is not
     * rebuilt while it holds any trash.
     */
    private List<Trash> trashes;

    /**
     * Hands new data to the flyper with the given key, only while it exists.
     */
    public static void update(Context context, Class<? extends BaseFlyperService> service, long key, Parcelable data) {
        context.startService(new Intent(context, service).setAction(ACTION_UPDATE).putExtra(EXTRA_ID, key).putExtra(EXTRA_DATA, data));
    }

    /**
     * Closes the head with the given key; without force a head whose popup is open stays.
     */
    public static void close(Context context, Class<? extends BaseFlyperService> service, long key, boolean force) {
        context.startService(new Intent(context, service).setAction(ACTION_CLOSE).putExtra(EXTRA_ID, key).putExtra(EXTRA_FORCE, force));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A concurrent map lets the CLOSE_ALL and onDestroy loops keep iterating while
        // Head.destroy removes entries through onFlyperDestroyed.
        flypers = new ConcurrentHashMap<>();
        trashes = new ArrayList<>();

        // From API 26 on, a notification needs an existing channel, so the channel is created
        // before startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_LOW));
        }
        // Foreground status is taken at once; buildNotification lets subclasses fill in the
        // notification.
        startForeground(NOTIFICATION_ID, buildNotification(new NotificationCompat.Builder(this, CHANNEL)).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // A null intent yields no action, so no branch runs and only the empty check below
        // applies.
        long id = intent != null ? intent.getLongExtra(EXTRA_ID, Long.MIN_VALUE) : Long.MIN_VALUE;

        if (ACTION_SHOW.equals(action)) {
            // SHOW hands data over whether or not a head exists for the key; the subclass decides
            // what to do with it.
            onFlyperData(id, intent.getParcelableExtra(EXTRA_DATA));
        } else if (ACTION_UPDATE.equals(action)) {
            if (flypers.containsKey(id)) {
                onFlyperData(id, intent.getParcelableExtra(EXTRA_DATA));
            }
        } else if (ACTION_CLOSE.equals(action)) {
            Flyper flyper = flypers.get(id);
            if (flyper instanceof Head) {
                Popup popup = ((Head) flyper).getPopup();
                if (intent.getBooleanExtra(EXTRA_FORCE, false) || popup == null || !popup.isShowing()) {
                    // Head.close marks the head for removal and destruction, so it leaves the map
                    // through onFlyperDestroyed.
                    flyper.close();
                }
            }
        } else if (ACTION_CLOSE_ALL.equals(action)) {
            for (Flyper flyper : flypers.values()) {
                flyper.close();
            }
        }

        // This also stops the service after a SHOW that the subclass handled without registering a
        // head.
        if (flypers.isEmpty()) {
            stopSelf();
        }
        // The service is not restarted after being killed, so no restart delivers a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Heads go first, each removing itself from the map as it is destroyed; the shared trashes
        // go last.
        for (Flyper flyper : flypers.values()) {
            flyper.destroy();
        }
        for (Trash trash : trashes) {
            trash.destroy();
        }
        trashes.clear();
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds the head with its popup (and overlay, if any), linked under the same key and
     * themed, with their views created; the trashes are built with the first head.
     */
    protected Flyper createFlyper(long id) {
        // The trashes take the theme of the id they are built with, which is the first head's.
        Flyper.Theme theme = createTheme(id);

        if (trashes.isEmpty()) {
            // Either builder may be null to leave that trash out.
            for (Trash.Builder builder : new Trash.Builder[]{createTrashBuilder(id), createSecondaryTrashBuilder(id)}) {
                if (builder != null) {
                    Trash trash = (Trash) builder.build(this, id);
                    trash.onCreate();
                    trash.setColoring(theme);
                    trashes.add(trash);
                }
            }
        }

        Head head = (Head) createHeadBuilder(id).build(this, id);
        Popup popup = (Popup) createPopupBuilder(id).build(this, id);
        Overlay.Builder overlayBuilder = createOverlayBuilder(id);
        Overlay overlay = overlayBuilder != null ? (Overlay) overlayBuilder.build(this, id) : null;
        // Linking comes first so the popup knows its head and overlay before anything is shown.
        head.attach(popup, overlay, trashes);

        head.onCreate();
        popup.onCreate();
        // Colours are applied after onCreate so the containers exist for overrides of
        // applyColoring.
        head.setColoring(theme);
        popup.setColoring(theme);
        if (overlay != null) {
            overlay.onCreate();
            overlay.setColoring(theme);
        }

        // A second head under an existing key replaces the first in the map.
        flypers.put(id, head);
        return head;
    }

    /**
     * Drops a destroyed head; the service stops once none is left.
     */
    public void onFlyperDestroyed(Flyper flyper) {
        // The identity check keeps the destruction of a replaced head from removing the head that
        // took its key.
        if (flypers.get(flyper.getKey()) == flyper) {
            flypers.remove(flyper.getKey());
        }
        if (flypers.isEmpty()) {
            stopSelf();
        }
    }

    public NotificationCompat.Builder buildNotification(NotificationCompat.Builder builder) {
        return builder;
    }

    protected abstract void onFlyperData(long id, Parcelable parcelable);

    public abstract Head.Builder createHeadBuilder(long id);

    public abstract Popup.Builder createPopupBuilder(long id);

    /**
     * May return null for no overlay.
     */
    public abstract Overlay.Builder createOverlayBuilder(long id);

    public abstract Trash.Builder createTrashBuilder(long id);

    /**
     * May return null for no second trash.
     */
    public abstract Trash.Builder createSecondaryTrashBuilder(long id);

    public abstract Flyper.Theme createTheme(long id);
}
