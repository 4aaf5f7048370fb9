/*
 * Runs the floating heads and popups for notifications, driven by start intents. The static
 * request helpers send SHOW, REMOVE and REMOVE_PACKAGE intents to a service subclass.
 * onStartCommand handles the two removal actions itself and passes every action on to the base
 * class. onFlyperData creates or updates the flyper for an ID with its data. The create*Builder
 * methods shape heads, popups and the trash from the GlobalSettings made in onCreate, so they
 * depend on onCreate having run. A poller started in onCreate force-closes heads of foreground
 * packages when auto-close is on.
 */
package com.cydera.notifly.flyper.service;

import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.view.ViewGroup;

import com.cydera.flyper.Flyper;
import com.cydera.flyper.Head;
import com.cydera.flyper.Overlay;
import com.cydera.flyper.Popup;
import com.cydera.flyper.Trash;
import com.cydera.flyper.service.BaseFlyperService;
import com.cydera.util.Poller;
import com.cydera.notifly.R;
import com.cydera.notifly.apps.AppRegistry;
import com.cydera.notifly.flyper.FlyperHead;
import com.cydera.notifly.flyper.FlyperHeadGroup;
import com.cydera.notifly.flyper.FlyperPopup;
import com.cydera.notifly.flyper.FlyperPopupGroup;
import com.cydera.notifly.flyper.FlyperTrash;
import com.cydera.notifly.flyper.theme.ThemeConverter;
import com.cydera.notifly.model.NotificationInfo;
import com.cydera.notifly.settings.BasePreferences;
import com.cydera.notifly.analytics.Analytics;
import com.cydera.ui.icon.AppIcon;

import java.util.Collection;

public class FlyperService extends BaseFlyperService {

    /**
     * Created in onCreate and cleared in onDestroy; the builder methods dereference it without a
     * null check, so they depend on it being set.
     */
    private BasePreferences.GlobalSettings settings;
    /**
     * Reports which registered packages are in the foreground; owned from onCreate until onDestroy
     * stops and releases it.
     */
    private Poller poller;

    /**
     * Sends a SHOW intent carrying the ID and the Parcelable data; startService also starts the
     * service if it is not running yet.
     */
    public static void requestPost(Context context, Class<? extends FlyperService> service, long id, Parcelable data) {
        context.startService(new Intent(context, service).setAction("com.cydera.flyper.SHOW").putExtra("com.cydera.flyper.ID", id).putExtra("com.cydera.flyper.DATA", data));
    }

    /**
     * Sends a REMOVE intent; onStartCommand hands the ID to removeById, which leaves the head
     * alone while its popup is open.
     */
    public static void requestRemove(Context context, Class<? extends FlyperService> service, long id) {
        context.startService(new Intent(context, service).setAction("com.cydera.flyper.REMOVE").putExtra("com.cydera.flyper.ID", id));
    }

    /**
     * Sends a REMOVE_PACKAGE intent; onStartCommand hands the package to closePackage, which skips
     * heads whose popup is open.
     */
    public static void requestRemovePackage(Context context, Class<? extends FlyperService> service, String packageName) {
        context.startService(new Intent(context, service).setAction("com.cydera.flyper.REMOVE_PACKAGE").putExtra("com.cydera.flyper.PACKAGE", packageName));
    }

    @Override
    public NotificationCompat.Builder buildNotification(NotificationCompat.Builder builder) {
        // Tapping the ongoing notification restarts this service with CLOSE_ALL, which
        // onStartCommand leaves to the base class; FLAG_CANCEL_CURRENT replaces any earlier
        // pending intent with request code 0 instead of reusing it.
        return builder.setContentTitle(getString(R.string.app_majority)).setContentText(getString(R.string.app_close_all)).setColor(AppIcon.create(this, 18).secondary).setSmallIcon(R.mipmap.ic_close_white_24dp).setContentIntent(PendingIntent.getService(this, 0, new Intent(this, FlyperService.class).setAction("com.cydera.flyper.CLOSE_ALL"), PendingIntent.FLAG_CANCEL_CURRENT));
    }

    @Override
    protected void onFlyperData(long id, Parcelable parcelable) {
        // With no flyper map there is nothing to attach the data to, so the service stops itself.
        if (flypers == null) {
            stopSelf();
        } else {
            Flyper item = flypers.get(id);
            // An unknown ID gets a new flyper; the next check skips the case where createFlyper
            // produces none.
            if (item == null) {
                item = createFlyper(id);
            }
            if (item != null) {
                // The notification starts as consumed and becomes unconsumed when any head has its
                // popup showing or animating; with one head whose popup is open, the info is
                // passed on with consumed false.
                if (parcelable != null && parcelable instanceof NotificationInfo) {
                    NotificationInfo info = (NotificationInfo) parcelable;
                    info.setConsumed(true);
                    for (Flyper other : flypers.values()) {
                        if (other instanceof Head) {
                            Head head = (Head) other;
                            if (head.getPopup() != null && (head.getPopup().isShowing() || head.getPopup().isAnimating())) {
                                info.setConsumed(false);
                            }
                        }
                    }
                    item.setData(info);
                } else {
                    item.setData(parcelable);
                }
                // show() runs for new and existing flypers alike, and only after the data is set.
                item.show();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is what a sticky service receives when the system restarts it;
        // START_STICKY is returned without calling the base class.
        if (intent == null) return START_STICKY;
        String action = intent.getAction();
        if (action == null) return super.onStartCommand(intent, flags, startId);

        // Long.MIN_VALUE marks a missing ID, so an intent without the extra removes nothing.
        if ("com.cydera.flyper.REMOVE".equals(action) && intent.getLongExtra("com.cydera.flyper.ID", Long.MIN_VALUE) != Long.MIN_VALUE) {
            removeById(intent.getLongExtra("com.cydera.flyper.ID", Long.MIN_VALUE));
        }

        if ("com.cydera.flyper.REMOVE_PACKAGE".equals(action) && intent.getStringExtra("com.cydera.flyper.PACKAGE") != null) {
            closePackage(intent.getStringExtra("com.cydera.flyper.PACKAGE"));
        }

        // Every intent with an action reaches the base class, including the removals handled above
        // and SHOW and CLOSE_ALL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Closes the heads of the given package, unless their popup is open.
     *
     * @param packageName Package of the heads to close.
     */
    public void closePackage(final String packageName) {
        // With no flypers there is nothing to close, so the service stops itself.
        if (flypers == null || flypers.isEmpty()) {
            stopSelf();
        } else {
            for (final Flyper other : flypers.values()) {
                final Head head;
                // Only single heads and head groups carry an icon key; they match when the key
                // equals the package name, and any other flyper type is skipped.
                if (other instanceof FlyperHead) {
                    FlyperHead single = (FlyperHead) other;
                    head = single;
                    if (single.getIconKey() == null || !single.getIconKey().equals(packageName)) continue;
                } else if (other instanceof FlyperHeadGroup) {
                    FlyperHeadGroup group = (FlyperHeadGroup) other;
                    head = group;
                    if (group.getIconKey() == null || !group.getIconKey().equals(packageName)) continue;
                } else continue;

                // A head whose popup is showing or animating is spared; forceClosePackage differs
                // from this method only by dropping this check.
                if (head == null || head.getPopup() != null && (head.getPopup().isShowing() || head.getPopup().isAnimating()))
                    continue;
                // setDestroyOnHide(true) is set before hide() is called; a head that is neither
                // showing nor animating has nothing to hide and is destroyed directly.
                head.setRemoving(true);
                head.setDestroyOnHide(true);
                if (head.isShowing() || head.isAnimating()) {
                    head.hide();
                } else head.destroy();
            }
        }
    }

    /**
     * Closes the heads of the given package, even when their popup is open.
     *
     * @param packageName Package of the heads to close.
     */
    public void forceClosePackage(final String packageName) {
        if (flypers == null || flypers.isEmpty()) {
            stopSelf();
        } else {
            for (final Flyper other : flypers.values()) {
                final Head head;
                if (other instanceof FlyperHead) {
                    FlyperHead single = (FlyperHead) other;
                    head = single;
                    if (single.getIconKey() == null || !single.getIconKey().equals(packageName)) continue;
                } else if (other instanceof FlyperHeadGroup) {
                    FlyperHeadGroup group = (FlyperHeadGroup) other;
                    head = group;
                    if (group.getIconKey() == null || !group.getIconKey().equals(packageName)) continue;
                } else continue;

                // An open popup does not protect the head here; the poller calls this for packages
                // that are in the foreground.
                if (head == null) continue;
                head.setRemoving(true);
                head.setDestroyOnHide(true);
                if (head.isShowing() || head.isAnimating()) {
                    head.hide();
                } else head.destroy();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Head.Builder createHeadBuilder(long id) {
        // Grouping picks the head-group factory over the single head factory. The head starts at
        // 0.8 scale with alpha equal to the opacity percentage over 100, so 75 gives 0.75. With
        // position enabled, y comes from getPosition, given the random margin and the margin_16
        // dimension when other flypers exist (0 otherwise); without it, y is the random margin.
        final int size = settings.getSize(getResources().getDimensionPixelSize(R.dimen.size_m));
        // The random margin lies between 20% and 80% of the screen height: on a 2000 px screen
        // that is 400 plus less than 1200, so 400 to 1599 after truncation.
        final int margin = (int) (Flyper.Screen.getHeight(getApplicationContext()) * .2f + Math.random() * (Flyper.Screen.getHeight(getApplicationContext()) * .6f));

        // Side 1 starts the head just beyond the left edge, any other side beyond the right edge
        return ((Head.Builder) (settings.isGrouping() ? new FlyperHeadGroup.HeadGroupFactory(this) : new FlyperHead.HeadFactory(this)).width(size).height(size).x(settings.getSide() == 1 ? 0 - size : Flyper.Screen.getWidth(getApplicationContext())).y(settings.isPosition() ? settings.getPosition(margin, flypers != null && !flypers.isEmpty() ? getResources().getDimensionPixelSize(R.dimen.margin_16) : 0) : margin).appearance(settings.getAppearance()).scale(.8f).alpha(settings.getOpacity() / 100f));
    }

    @Override
    public Popup.Builder createPopupBuilder(long id) {
        // Grouped popups span the full width while single popups wrap their content; both dim what
        // is behind, can be dismissed and close on back.
        return ((Popup.Builder) (settings.isGrouping() ? new FlyperPopupGroup.PopupGroupFactory(this) : new FlyperPopup.PopupFactory(this)).width(settings.isGrouping() ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT).height(ViewGroup.LayoutParams.WRAP_CONTENT).appearance(settings.getAppearance()).dismissible(true).dimBehind(true).closeOnBack(true));
    }

    @Override
    public Overlay.Builder createOverlayBuilder(long id) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Trash.Builder createTrashBuilder(long id) {
        // The trash is 1.3 times the head size, so a 100 px head gives a 130 px trash.
        final int size = (int) (settings.getSize(getResources().getDimensionPixelSize(R.dimen.size_m)) * 1.3f);

        return (Trash.Builder) new FlyperTrash.TrashFactory(this).positionX(-3).positionY(-2).marginX(.1f).activeArea(.4f).marginY(0.1f).enabled(true).appearance(settings.getAppearance()).width(size).height(size);
    }

    @Override
    public Trash.Builder createSecondaryTrashBuilder(long id) {
        return null;
    }

    @Override
    public Flyper.Theme createTheme(long id) {
        // Every flyper gets a theme built the same way from the app icon colours; the ID is not
        // used.
        return ThemeConverter.convert(AppIcon.create(getApplicationContext(), 20));
    }

    /**
     * Closes the head with the given ID, unless its popup is open.
     *
     * @param id Related {@link Flyper} ID.
     */
    public void removeById(long id) {
        if (flypers == null || flypers.isEmpty()) {
            stopSelf();
        } else {
            Flyper object = flypers.get(id);
            // An ID that is missing or not a Head is ignored, as instanceof is false for null.
            if (object instanceof Head) {
                Head head = (Head) object;
                // A head whose popup is showing or animating is left in place.
                if (head.getPopup() != null && (head.getPopup().isShowing() || head.getPopup().isAnimating())) return;
                head.setRemoving(true);
                head.setDestroyOnHide(true);
                if (head.isShowing() || head.isAnimating()) {
                    head.hide();
                } else head.destroy();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Analytics.sendEvent(new Analytics.EventHit().setContext(getApplication()).setCategory("service").setAction("start"));
        // Settings must exist before the poller callback or any builder method reads them.
        settings = new BasePreferences.GlobalSettings(this);
        poller = new Poller();
        // On each poll result, when auto-close is on and the device is not locked, heads of
        // foreground packages whose behavior allows auto-closing are force-closed.
        poller.setPackages(AppRegistry.packageNames()).setCallback(new Poller.Callback() {
            @Override
            public void onPackagesPolled(Collection<String> foreground) {
                // shouldSkip below tests the same setting; this check covers a callback that runs
                // anyway.
                if (settings != null && !settings.isAutoClose()) return;
                KeyguardManager keyguard = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                // While the keyguard restricts input nothing is closed, so heads stay on a locked
                // screen.
                if (keyguard.inKeyguardRestrictedInputMode()) return;
                for (String name : foreground) {
                    if (AppRegistry.forPackage(name).getBehavior().isAutoClosable(getApplicationContext())) {
                        forceClosePackage(name);
                    }
                }
            }
        }).setCondition(new Poller.Condition() {
            @Override
            public boolean shouldSkip() {
                return settings != null && !settings.isAutoClose();
            }
        }).setInterval(3000).start(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The poller is stopped and released before settings is cleared, the order its callback's
        // reads of settings rely on.
        poller.stop(this);
        poller.release();
        poller = null;
        settings = null;
    }
}
