/*
 * Base for the app's drawer screens. onCreate fills the drawer header and six numbered items, then
 * sends each selection to the matching screen's static start method. The ids given to
 * Navigation.Item are the same numbers the listener switches on, so adding or renumbering an item
 * means changing both places. Tapping the item that getSelected already reports only closes the
 * drawer, so the current screen is not started again on top of itself. Subclasses supply the
 * layout that holds the toolbar.
 */
package com.cydera.notifly.activity.navigation;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.cydera.notifly.R;
import com.cydera.notifly.activity.Changes;
import com.cydera.notifly.activity.Donate;
import com.cydera.notifly.activity.Intro;
import com.cydera.notifly.activity.Notiflys;
import com.cydera.notifly.activity.Settings;
import com.cydera.notifly.activity.Upgrade;
import com.cydera.ui.activity.DrawerActivity;
import com.cydera.ui.widget.Navigation;

public abstract class BaseNavigationActivity extends DrawerActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        navigation.setLogo(R.mipmap.img_notifly_color_512px);
        navigation.setHeaderColor(0);

        navigation.showHeader();

        navigation.setTitle(R.string.app);
        navigation.setSubtitle(R.string.app_description);

        // Ids 1 to 6 here must stay in step with the cases in the listener below. The divider sits
        // between item 3 and item 4.
        navigation.addItem(new Navigation.Item(1)
                .setIcon(R.mipmap.ic_info_white_24dp)
                .setTitle(R.string.intro))

                .addItem(new Navigation.Item(2)
                .setIcon(R.mipmap.ic_notifications_white_24dp)
                .setTitle(R.string.notiflys))

                .addItem(new Navigation.Item(3)
                .setIcon(R.mipmap.ic_settings_white_24dp)
                .setTitle(R.string.settings))

                .addDivider(new Navigation.Divider())

                .addItem(new Navigation.Item(4)
                .setIcon(R.mipmap.ic_wallet_membership_white_24dp)
                .setTitle(R.string.upgrade))

                .addItem(new Navigation.Item(5)
                .setIcon(R.mipmap.ic_wallet_giftcard_white_24dp)
                .setTitle(R.string.donate))

                .addItem(new Navigation.Item(6)
                .setIcon(R.mipmap.ic_update_white_24dp)
                .setTitle(R.string.changes));

        navigation.setOnItemSelectedListener(new Navigation.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int id) {
                // Every case closes the drawer first, then compares the id with getSelected.
                // Picking id 2 while getSelected returns 2 only closes the drawer, while picking 2
                // from the screen showing 1 starts Notiflys. Ids outside 1 to 6 match no case and
                // do nothing.
                switch (id) {
                    case 1:
                        closeDrawer();

                        if (navigation.getSelected() != 1)
                            Intro.start(BaseNavigationActivity.this);

                        break;
                    case 2:
                        closeDrawer();

                        if (navigation.getSelected() != 2)
                            Notiflys.start(BaseNavigationActivity.this);

                        break;
                    case 3:
                        closeDrawer();

                        if (navigation.getSelected() != 3)
                            Settings.start(BaseNavigationActivity.this);

                        break;
                    case 4:
                        closeDrawer();

                        if (navigation.getSelected() != 4)
                            Upgrade.start(BaseNavigationActivity.this);

                        break;
                    case 5:
                        closeDrawer();

                        if (navigation.getSelected() != 5)
                            Donate.start(BaseNavigationActivity.this);

                        break;
                    case 6:
                        closeDrawer();

                        if (navigation.getSelected() != 6)
                            Changes.start(BaseNavigationActivity.this);

                        break;
                }
            }
        });
    }

    /**
     * The drawer screens share the app colour, the layout's toolbar and the drawer button.
     */
    @Override
    protected int getColorIndex() {
        return 16;
    }

    @Override
    protected Toolbar getToolbar() {
        // Each subclass layout needs a Toolbar with id toolbar. Without one this returns null, and
        // a view of another type there makes the cast throw ClassCastException.
        return (Toolbar) findViewById(R.id.toolbar);
    }

    @Override
    protected boolean isHomeEnabled() {
        return false;
    }
}
