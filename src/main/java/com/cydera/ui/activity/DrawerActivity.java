package com.cydera.ui.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.cydera.ui.R;
import com.cydera.ui.widget.Navigation;

/**
 * A ThemedActivity with a side drawer. The drawer is built here, around getLayout()'s views: a
 * DrawerLayout holds them as its content and a {@link Navigation} panel as the start drawer, so a
 * screen's layout needs no drawer views. With isHomeEnabled the toolbar shows the up arrow (up goes
 * back); without it, the drawer's toggle. Back closes an open drawer first.
 */
public abstract class DrawerActivity extends ThemedActivity {

    protected Navigation navigation;

    private DrawerLayout drawer;

    private ActionBarDrawerToggle toggle;

    /**
     * True shows the up arrow on the toolbar, false the drawer toggle.
     */
    protected boolean isHomeEnabled() {
        return true;
    }

    @Override
    public void setContentView(final int layout) {
        drawer = new DrawerLayout(this);
        getLayoutInflater().inflate(layout, drawer, true);

        navigation = new Navigation(this);
        drawer.addView(navigation, new DrawerLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.ui_navigation_width),
                ViewGroup.LayoutParams.MATCH_PARENT, GravityCompat.START));

        super.setContentView(drawer);
    }

    @Override
    protected void onCreate(final Bundle state) {
        super.onCreate(state);

        if (isHomeEnabled()) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        } else {
            toggle = new ActionBarDrawerToggle(this, drawer, getToolbar(), R.string.ui_drawer_open, R.string.ui_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();
        }
    }

    /**
     * Shuts the drawer at once, without the slide (the picked screen usually opens over it).
     */
    public void closeDrawer() {
        drawer.closeDrawer(navigation, false);
    }

    @Override
    public void onBackPressed() {
        if (drawer != null && drawer.isDrawerOpen(navigation)) {
            closeDrawer();
            return;
        }

        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Without a toolbar the toggle hears the home button here.
        return (toggle != null && toggle.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(final Configuration configuration) {
        super.onConfigurationChanged(configuration);

        if (toggle != null) {
            toggle.onConfigurationChanged(configuration);
        }
    }
}
