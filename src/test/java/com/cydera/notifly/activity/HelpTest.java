/*
 * Tests the Help screen with WhatsApp and Skype installed before each test. It covers three
 * things: submitting a filled form starts an ACTION_SEND intent carrying the chosen subject, app
 * and message; the contents of the app spinner; and the Changes menu item opening the change log.
 */
package com.cydera.notifly.activity;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.cydera.notifly.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Before
    public void installApps() {
        // Both are supported apps, so the application spinner lists them after the Other entry.
        Apps.install("com.whatsapp", "WhatsApp");
        Apps.install("com.skype.raider", "Skype");
    }

    @Test
    public void submitHandsTheTypedRequestToAnEmailApp() {
        Help help = Robolectric.buildActivity(Help.class).setup().get();
        ((Spinner) help.findViewById(R.id.subject)).setSelection(1);
        ((Spinner) help.findViewById(R.id.application)).setSelection(2);
        ((EditText) help.findViewById(R.id.message)).setText("Heads stay hidden");

        help.findViewById(R.id.submit).performClick();

        Intent sent = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // Subject position 1 is expected to be the error subject, so that string must appear in
        // the subject extra.
        assertTrue(sent.getStringExtra(Intent.EXTRA_SUBJECT).contains(help.getString(R.string.help_subject_error)));
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // Application position 2 is WhatsApp, because position 0 is Other and position 1 is Skype,
        // as the next test checks. The mail text is therefore expected to start with the
        // application label followed by ": WhatsApp".
        assertTrue(text, text.startsWith(help.getString(R.string.help_application) + ": WhatsApp"));
        assertTrue(text, text.contains("Heads stay hidden"));
    }

    /** "Other" first, then the installed supported apps sorted by name; this app itself is left out. */
    @Test
    public void appSpinnerListsOtherThenTheInstalledSupportedAppsSorted() {
        Help help = Robolectric.buildActivity(Help.class).setup().get();
        Spinner application = (Spinner) help.findViewById(R.id.application);

        List<String> names = new ArrayList<>();
        for (int i = 0; i < application.getCount(); i++)
            names.add(String.valueOf(application.getItemAtPosition(i)));

        // Three entries are expected: Other plus the two installed apps. The startsWith checks
        // allow extra text after each app name.
        assertEquals(3, names.size());
        assertEquals(help.getString(R.string.help_application_other), names.get(0));
        assertTrue(names.toString(), names.get(1).startsWith("Skype") && names.get(2).startsWith("WhatsApp"));
    }

    @Test
    public void menuOpensChangesWhichShowsTheChangeLog() {
        Help help = Robolectric.buildActivity(Help.class).setup().get();

        shadowOf(help).clickMenuItem(R.id.changes);
        // getNextStartedActivity returns the intent the menu click started, and it is handed
        // straight to the Changes screen.
        Intent started = shadowOf(help).getNextStartedActivity();
        assertEquals(Changes.class.getName(), started.getComponent().getClassName());

        Changes changes = Robolectric.buildActivity(Changes.class, started).setup().get();
        String log = ((TextView) changes.findViewById(R.id.changes)).getText().toString();
        // Checks only the start of the change log, which is the first release entry.
        assertTrue(log, log.startsWith("1.0\n- Messages of 24 chat and mail apps"));
    }
}
