/*
 * A trash target that heads are dropped onto; onTrash closes the dropped head. First, for each
 * notification whose app has its isRemove setting on, the app's notifier delivers that
 * notification. A FlyperHead gives its single bundle, a FlyperHeadGroup gives every bundle from
 * its pages, and a head without bundles is closed directly. onTrash returns false only when the
 * trash is destroyed or there is no live target.
 */
package com.cydera.notifly.flyper;

import android.content.Context;

import com.cydera.flyper.Flyper;
import com.cydera.flyper.Trash;
import com.cydera.notifly.R;
import com.cydera.notifly.apps.AppRegistry.NotificationApp;
import com.cydera.notifly.model.NotificationInfo;

public class FlyperTrash extends Trash {
    protected FlyperTrash(final Context context) {
        super(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setContentView(R.layout.flyper_trash);
    }

    @Override
    public boolean onTrash(boolean released) {
        // False tells the caller that nothing was trashed.
        if (destroyed || target == null || target.isDestroyed()) {
            return false;
        } else if (target instanceof FlyperHead) {
            FlyperHead flyper = (FlyperHead) target;

            // A head whose popup has no bound notification is closed without any notifier call.
            if (flyper.getBundle() == null) {
                flyper.close();

                return true;
            } else {
                final NotificationApp app = flyper.getBundle().getApp();

                // Also cancel the source notification when the app is set up for it
                if (app.getBehavior().getSettings(getContext()).isRemove()) {
                    app.getNotifier().deliver(getContext(), flyper.getBundle());
                }

                flyper.close();

                return true;
            }
        } else if (target instanceof FlyperHeadGroup) {
            FlyperHeadGroup flyper = (FlyperHeadGroup) target;

            if (flyper.getBundles() == null) {
                flyper.close();

                return true;
            } else {
                // Each bundle is checked against its own app's setting, so a group can mix removed
                // and kept notifications.
                for (NotificationInfo bundle : flyper.getBundles()) {
                    final NotificationApp app = bundle.getApp();

                    if (app.getBehavior().getSettings(getContext()).isRemove()) {
                        app.getNotifier().deliver(getContext(), bundle);
                    }
                }

                flyper.close();

                return true;
            }
        }

        // A target of any other type is left open, yet the call still reports true.
        return true;
    }

    @Override
    public boolean onDestroy() {
        return super.onDestroy();
    }
    
    public static class TrashFactory extends Trash.Factory {
        public TrashFactory(final Context context) {
            super(context);
        }

        @Override
        public Flyper create(final Context context) {
            // The created trash is stored in the factory's flyper field and returned.
            return flyper = new FlyperTrash(context);
        }
    }
}
