/*
 * Runs the single-card popup end to end on FlyperHarness. Each test posts Telegram notifications,
 * delivers the FlyperService intents they start, and opens the card by clicking the head window.
 * It then works the card's views and checks the reply broadcasts, the stored settings and the open
 * windows. A card only goes away once the CLOSE intent it starts is handed back to FlyperService
 * through deliverNext.
 */
package com.cydera.notifly.view;

import android.content.Intent;
import android.app.PendingIntent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydera.notifly.R;
import com.cydera.notifly.settings.BasePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The single popup: one Notifly card for one conversation. */
@RunWith(RobolectricTestRunner.class)
public class NotiflyTest extends FlyperHarness {

    /**
     * Opens the card by clicking the head. The idle lets the click's work run on the main looper
     * before the window with R.id.notifly is looked up.
     */
    private View open() {
        head().performClick();
        idle();
        View popup = window(R.id.notifly);
        assertNotNull("a click on the head opens no card", popup);
        return popup;
    }

    private static String shown(View root, int id) {
        // Turns any non-breaking space in the shown text into a plain space, so the expected
        // strings can be written with ordinary spaces, as in "Ann  hi".
        return ((TextView) root.findViewById(id)).getText().toString().replace('\u00a0', ' ');
    }

    /** The text the last reply broadcast carries under the RemoteInput's result key. */
    private String replied() {
        // Reads the last broadcast the app sent. If nothing was sent, the get fails with an index
        // of -1.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(REPLY, last.getAction());
        return RemoteInput.getResultsFromIntent(last).getCharSequence(KEY).toString();
    }

    @Test
    public void postedConversationShowsLabelTitleAndHistory() {
        // Two posts with different ids but the same title and the same reply PendingIntent
        // (request code 0) make one conversation. The badge therefore reads 2, one per message.
        deliver(post(1, "Ann", "Ann: hi", replyIntent(0)));
        deliver(post(2, "Ann", "Ann: are you coming?", replyIntent(0)));

        TextView badge = (TextView) head().findViewById(R.id.badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());

        View card = open();
        assertEquals("Telegram", shown(card, R.id.name));
        assertEquals("Ann", shown(card, R.id.text));
        // The history keeps posting order, with one line per message.
        assertEquals("Ann  hi\nAnn  are you coming?", shown(card, R.id.subtext));
        assertEquals(View.VISIBLE, card.findViewById(R.id.reply).getVisibility());
    }

    @Test
    public void sendRepliesThroughTheSourceIntent() {
        deliver(post(1, "Ann", "Ann: hi", replyIntent(0)));
        View card = open();
        TextView input = (TextView) card.findViewById(R.id.input);
        View send = card.findViewById(R.id.send);

        // Long press: the card stays, the reply joins the history and the input clears
        input.setText("soon");
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performLongClick();
        idle();
        assertEquals("soon", replied());
        assertEquals("Ann  hi\n" + app.getString(R.string.you) + "  soon", shown(card, R.id.subtext));
        assertEquals("", input.getText().toString());
        assertNull(shadowOf(app).getNextStartedService());

        // Send: the text reaches the source and the card closes
        input.setText("on my way");
        send.performClick();
        idle();
        assertEquals("on my way", replied());
        // The CLOSE intent must be delivered before the windows are checked. Until FlyperService
        // handles it, the card and the head stay.
        assertEquals("com.cydera.flyper.CLOSE", deliverNext().getAction());
        assertNull(window(R.id.notifly));
        assertNull(head());
    }

    @Test
    public void wearActionShowsOnTheReplyBarAndSendsItsIntentOnce() {
        // A wear action with no RemoteInput appears as an icon in the reply bar's actions group.
        PendingIntent read = PendingIntent.getBroadcast(app, 1, new Intent("READ"), PendingIntent.FLAG_IMMUTABLE);
        deliver(post(1, "Ann", "Ann: hi", replyIntent(0),
                new NotificationCompat.Action.Builder(R.mipmap.ic_close_white_24dp, "Mark as read", read).build()));
        View card = open();
        ViewGroup actions = (ViewGroup) card.findViewById(R.id.actions);
        assertEquals(card.findViewById(R.id.reply), actions.getParent());
        View icon = actions.getChildAt(0);
        assertEquals(View.VISIBLE, icon.getVisibility());
        // The send button is gone here because the input is still empty. The send test shows it
        // visible once text is set.
        assertEquals(View.GONE, card.findViewById(R.id.send).getVisibility());

        // A double click must broadcast READ only once, so the READ broadcasts are counted after
        // both clicks.
        icon.performClick();
        icon.performClick();
        int sent = 0;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if ("READ".equals(broadcast.getAction())) sent++;
        }
        assertEquals(1, sent);
    }

    @Test
    public void cancelledSourceIntentShowsErrorAndKeepsText() {
        PendingIntent reply = replyIntent(0);
        deliver(post(1, "Ann", "Ann: hi", reply));
        // The reply PendingIntent is cancelled before the card opens, so sending through it fails.
        reply.cancel();
        View card = open();
        TextView input = (TextView) card.findViewById(R.id.input);

        input.setText("hello");
        card.findViewById(R.id.send).performClick();
        idle();

        // The failure shows as a status_error text in the card window. The typed text stays, and
        // no CLOSE is started.
        assertNotNull(text(window(R.id.notifly), app.getString(R.string.status_error)));
        assertEquals("hello", input.getText().toString());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void blockBlocksConversationAndUndoUnblocks() {
        deliver(post(1, "Ann", "Ann: hi", replyIntent(0)));
        View card = open();
        // Reads the per-app settings for Telegram, which the block action writes to.
        BasePreferences.AppSettings settings = new BasePreferences.AppSettings(app, TELEGRAM);

        // The overflow menu opens in its own window, and pick clicks the named item there.
        card.findViewById(R.id.more).performClick();
        idle();
        pick(app.getString(R.string.action_block));

        assertTrue(settings.isBlocked("Ann"));
        assertEquals("com.cydera.flyper.CLOSE", deliverNext().getAction());
        assertNull(window(R.id.notifly));
        // The status string marks the conversation title with "$", so "$" is replaced by "Ann"
        // here.
        String status = app.getString(R.string.status_blocked).replace("$", "Ann");
        View bar = null;
        for (View view : windows()) {
            if (text(view, status) != null) bar = view;
        }
        assertNotNull("no undo bar says " + status, bar);

        // No idle follows this click, so the unblock and the removal of the bar happen at once.
        text(bar, app.getString(R.string.action_undo)).performClick();
        assertFalse(settings.isBlocked("Ann"));
        assertFalse(windows().contains(bar));
    }
}
