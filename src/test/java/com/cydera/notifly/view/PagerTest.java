/*
 * Turns grouping on and checks that two conversations page inside one Pager popup. The test also
 * checks the head's badge total and the page indicator. Closing one page from its menu starts
 * FlyperService with an UPDATE, not a CLOSE, and the same popup stays with one page left.
 */
package com.cydera.notifly.view;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cydera.notifly.R;
import com.cydera.notifly.model.EmptyParcelable;
import com.cydera.notifly.settings.BasePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Grouping on: one popup pages through the app's conversations. */
@RunWith(RobolectricTestRunner.class)
public class PagerTest extends FlyperHarness {

    @Test
    public void twoConversationsPageInOnePopup() {
        new BasePreferences.GlobalSettings(app).setGrouping(true);
        // One notification whose text has two lines counts as two messages, so with Bob's single
        // line the badge reads 3.
        deliver(post(1, "Ann", "Ann: hi\nAnn: are you coming?", replyIntent(0)));
        // Request code 1 gives Bob a reply PendingIntent apart from Ann's.
        deliver(post(2, "Bob", "Bob: lunch?", replyIntent(1)));

        TextView badge = (TextView) head().findViewById(R.id.badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", badge.getText().toString());

        head().performClick();
        idle();
        View popup = window(R.id.pager);
        assertNotNull("a click on the head opens no pager", popup);
        Pager pager = (Pager) popup.findViewById(R.id.pager);
        Indicator indicator = (Indicator) popup.findViewById(R.id.indicator);
        // There is one page per conversation, and the indicator has one item per page.
        assertEquals(2, pager.getCount());
        assertEquals(View.VISIBLE, indicator.getVisibility());
        assertEquals(2, indicator.getAdapter().getItemCount());

        // Closing Bob's page from its menu leaves Ann's page, with no indicator
        Notifly bob = pager.getList().get(1);
        assertEquals("Bob", ((TextView) bob.findViewById(R.id.text)).getText().toString());
        bob.findViewById(R.id.more).performClick();
        idle();
        pick(app.getString(R.string.action_close));

        // The UPDATE intent carries an EmptyParcelable under DATA. Delivering it makes the pager
        // drop Bob's page.
        Intent update = deliverNext();
        assertEquals("com.cydera.flyper.UPDATE", update.getAction());
        assertTrue(update.getParcelableExtra("com.cydera.flyper.DATA") instanceof EmptyParcelable);
        // assertSame checks that the pager is updated in place rather than in a new window.
        assertSame(popup, window(R.id.pager));
        assertEquals(1, pager.getCount());
        assertEquals("Ann", ((TextView) pager.getList().get(0).findViewById(R.id.text)).getText().toString());
        // With one page left the indicator is hidden, though its adapter still holds that one
        // item.
        assertEquals(View.GONE, indicator.getVisibility());
        assertEquals(1, indicator.getAdapter().getItemCount());
    }
}
