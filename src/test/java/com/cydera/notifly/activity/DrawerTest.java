/*
 * Drives the drawer of the app's screens by opening it, tapping a row by id and checking that it
 * closed. One test taps rows 1 to 6 from Help and expects each to start the matching screen. The
 * other opens four screens, taps each one's own row and expects nothing to start.
 */
package com.cydera.notifly.activity;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** BaseNavigationActivity's drawer: rows 1 to 6 open their screens, the current screen's row none. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Test
    public void eachPickClosesTheDrawerAndStartsItsScreen() {
        Activity help = Robolectric.buildActivity(Help.class).setup().get();
        // Index id - 1 gives the screen for row id, so row 3 maps to Settings and row 6 to
        // Changes.
        Class<?>[] screens = {Intro.class, Notiflys.class, Settings.class, Upgrade.class, Donate.class, Changes.class};

        for (int id = 1; id <= 6; id++) {
            pick(help, id);
            assertEquals(screens[id - 1].getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void pickingTheScreenShownStartsNone() {
        Class<?>[] screens = {Intro.class, Notiflys.class, Donate.class, Changes.class};
        // Kept parallel to screens: Intro is row 1, Notiflys row 2, Donate row 5 and Changes row
        // 6.
        int[] ids = {1, 2, 5, 6};

        for (int i = 0; i < ids.length; i++) {
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class)).setup().get();
            pick(screen, ids[i]);
            assertNull(screens[i].getSimpleName(), shadowOf(screen).getNextStartedActivity());
        }
    }

    /** Opens the drawer, taps row id and checks the drawer closed. */
    private static void pick(Activity activity, int id) {
        // Takes the drawer as the first child of the content frame and the navigation view as the
        // drawer's second child. The helper depends on this layout order, and the casts fail if it
        // changes.
        DrawerLayout drawer = (DrawerLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        View navigation = drawer.getChildAt(1);
        drawer.openDrawer(navigation, false);
        assertTrue(drawer.isDrawerOpen(navigation));
        // Opening without animation lets the open state be asserted at once, and the click is
        // expected to close the drawer as well as start the screen.
        navigation.findViewById(id).performClick();
        assertFalse(drawer.isDrawerOpen(navigation));
    }
}
