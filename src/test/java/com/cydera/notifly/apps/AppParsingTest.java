/*
 * Drives each supported app through the path a real notification takes. A StatusBarNotification
 * built to match the app's posting goes to NotificationService. The FlyperService intent it starts
 * is passed across a process boundary, and the NotificationInfo read from it is given to the app's
 * handler through a NotificationHolder. The handler's title and messages are then compared with
 * the expectations in APPS. One holder is kept across an app's first and second post, so the
 * second read sees the conversation as it has built up. A last post per app checks that its gate
 * starts no head.
 */
package com.cydera.notifly.apps;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;

import com.cydera.notifly.flyper.service.FlyperService;
import com.cydera.notifly.model.NotificationInfo;
import com.cydera.notifly.service.NotificationService;
import com.cydera.notifly.view.FlyperHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.StringJoiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 24 supported apps, each read from the service as the app joins it: a StatusBarNotification as the app
 * posts it goes to NotificationService, the NotificationInfo comes out of the FlyperService intent it starts,
 * and the popup's holder hands it to the app's handler.
 */
@RunWith(RobolectricTestRunner.class)
public class AppParsingTest {

    /** A notification as an app posts it; with a wear reply action unless noReply(). */
    record Post(String title, String text, String big, String[] lines, boolean reply, int id) {
        /**
         * The base notification has a reply action and id 1. The methods below each return a copy
         * with a single field changed, so a row can chain them, for example p("Ann", "2 new
         * messages").lines("hi", "yo").
         */
        static Post p(String title, String text) {
            return new Post(title, text, null, null, true, 1);
        }

        Post big(String big) {
            return new Post(title, text, big, lines, reply, id);
        }

        Post lines(String... lines) {
            return new Post(title, text, big, lines, reply, id);
        }

        Post noReply() {
            return new Post(title, text, big, lines, false, id);
        }

        Post id(int id) {
            return new Post(title, text, big, lines, reply, id);
        }
    }

    /**
     * One app: its first notification and the conversation key, header and messages it gives; for the apps
     * that accumulate a second one and all messages then; and a notification its gate leaves to the system
     * (null: the first one without its wear reply). Messages read "[title]sender/text", joined by " | ".
     */
    record App(String pkg, Post first, String key, String header, String msgs, Post second, String msgs2, Post gate) {
    }

    /**
     * One row per registered app. For example, the Telegram title "Team (1)" with text "Bob: at:
     * 5" gives the key "org.telegram.messenger.Team", the header "Team" and the single message
     * "Bob/at: 5", split only at the first ": ". The expected second list keeps "Bob/at: 5" once
     * and makes no message from the blank line. Rows whose second post has null text (the two mail
     * apps) expect no messages at all, and chompsms expects its inbox lines in reverse.
     */
    static final App[] APPS = {
            new App("com.cydera.notifly", Post.p("Tip", "Drag a head to the trash").id(12052015), "com.cydera.notiflyTip", "Tip",
                    "Drag a head to the trash", null, null, Post.p("Tip", "Drag a head to the trash")),
            new App("org.telegram.messenger", Post.p("Team (1)", "Bob: at: 5"), "org.telegram.messenger.Team", "Team",
                    "Bob/at: 5", Post.p("Team (3)", "Ann: hi\nBob: at: 5\n\nAnn: ok"), "Bob/at: 5 | Ann/hi | Ann/ok", null),
            new App("com.whatsapp", Post.p("Ann @ Family", "hi"), "com.whatsapp.Family", "Family",
                    "Ann/hi", Post.p("Family", "Bob: yo: there"), "Ann/hi | Bob/yo: there", null),
            new App("com.google.android.apps.messaging", Post.p("Flat 4 B", "hi").noReply(), "com.google.android.apps.messaging.Flat 4 B", "Flat 4 B",
                    "hi", Post.p("Flat 4 B", "see you at 5").noReply(), "hi | see you at 5", Post.p("2 new messages", "hi").noReply()),
            new App("com.facebook.orca", Post.p("Team", "Ann: hi: there"), "com.facebook.orca.Team", "Team",
                    "Ann/hi: there", Post.p("Team", "Bob: yo"), "Ann/hi: there | Bob/yo", null),
            new App("jp.naver.line.android", Post.p("Bob - Friends", "hi"), "jp.naver.line.android.Friends", "Friends",
                    "Bob/hi", Post.p("Ann - Friends", "yo"), "Bob/hi | Ann/yo", Post.p("LINE", "2 new messages")),
            new App("org.telegram.plus", Post.p("Ann (2)", "Ann: hi: there"), "org.telegram.plus.Ann", "Ann",
                    "Ann/hi: there", Post.p("Ann (3)", "Ann: hi: there\nAnn: at: 5"), "Ann/hi: there | Ann/at: 5", null),
            new App("com.sgiggle.production", Post.p("Ann", "2 new messages").lines("Ann  hi", "Ann  see  you"), "com.sgiggle.production.Ann", "Ann",
                    "Ann/hi | Ann/see  you", null, null, null),
            new App("com.skype.raider", Post.p("Ann", "Ann  hi"), "com.skype.raider.Ann", "Ann",
                    "Ann/hi", Post.p("Ann", "2 new messages").lines("Ann  hi", "Ann  yo"), "Ann/hi | Ann/yo", null),
            new App("com.Slack", Post.p("(2) general", "ann: hello: all"), "com.Slack.general", "general",
                    "ann/hello: all", Post.p("(3) general", "bob: yo"), "ann/hello: all | bob/yo", null),
            new App("com.kakao.talk", Post.p("Ann", "Ann  hi"), "com.kakao.talk.Ann", "Ann",
                    "Ann/hi", Post.p("Ann", "Ann  yo  there"), "Ann/hi | Ann/yo  there", null),
            new App("com.twitter.android", Post.p("Ann", "Ann: hi"), "com.twitter.android.Ann", "Ann",
                    "Ann/hi", Post.p("Ann", "Ann: yo: there"), "Ann/hi | Ann/yo: there", null),
            new App("com.google.android.talk", Post.p("Alice", "Alice  hi"), "com.google.android.talk.Alice", "Alice",
                    "Alice/hi", Post.p("Alice", "Alice  yo  there"), "Alice/hi | Alice/yo  there", null),
            new App("com.textra", Post.p("Ann", "2 new messages").lines("See you 9:05 PM", "ok 21:30"), "com.textra.Ann", "Ann",
                    "See you | ok", Post.p("Ann", "3 new messages").lines("See you 9:05 PM", "ok 21:30", "bye 21:31"), "See you | ok | bye", null),
            new App("com.p1.chompsms", Post.p("Ann", "3 new messages").lines("hi", "yo", "ok"), "com.p1.chompsms.Ann", "Ann",
                    "ok | yo | hi", null, null, null),
            new App("com.google.android.gm", Post.p("Alice", "Lunch").big("Lunch\nSee you at 1"), "com.google.android.gm.Alice", "Alice",
                    "[Lunch]See you at 1", Post.p("Alice", null), "", null),
            new App("com.google.android.apps.inbox", Post.p("Bob", "Invoice").big("Invoice\nDue Friday"), "com.google.android.apps.inbox.Bob", "Bob",
                    "[Invoice]Due Friday", Post.p("Bob", null), "", null),
            new App("com.groupme.android", Post.p("Team", "Bob: hi"), "com.groupme.android.Team", "Team",
                    "Bob/hi", Post.p("Team", "Ann: hi: all"), "Bob/hi | Ann/hi: all", null),
            new App("ch.threema.app", Post.p("Team", "Ann: lunch"), "ch.threema.app.Team", "Team",
                    "Ann/lunch", Post.p("Team", "Bob: at: 12"), "Ann/lunch | Bob/at: 12", null),
            new App("com.gogii.textplus", Post.p("textPlus", "Bob: hi"), "com.gogii.textplus.Bob", "Bob",
                    "hi", Post.p("textPlus", "Bob: yo: there"), "hi | yo: there", null),
            new App("com.moez.QKSMS", Post.p("Ann", "hi"), "com.moez.QKSMS.Ann", "Ann",
                    "hi", Post.p("Ann", "2 new messages").lines("hi", "yo"), "hi | yo", null),
            new App("com.vkontakte.android", Post.p("Ann (Friends)", "hi"), "com.vkontakte.android.Friends", "Friends",
                    "Ann/hi", Post.p("(Friends)", "yo"), "Ann/hi | yo", null),
            new App("com.cloudmagic.mail", Post.p("Alice", "Lunch?").big("Lunch?  -  See you at 1"), "com.cloudmagic.mail.Alice", "Alice",
                    "[Lunch?]See you at 1", null, null, null),
            new App("rpkandrodev.yaata", Post.p("Ann", "Hi"), "rpkandrodev.yaata.Ann", "Ann",
                    "Hi", Post.p("Ann", "2 new messages").lines("9:05 PM Hi", "9:06 PM ok"), "Hi | ok", null),
    };

    /**
     * Posts go straight to onNotificationPosted, and the head requests they start are read back
     * from this application's shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
    /**
     * Each built notification moves this forward by 1000, so posts get post times of 2000, 3000
     * and so on, each later than the one before.
     */
    private long time = 1000;

    @Test
    public void eachAppReadsItsNotificationsIntoItsConversation() {
        // Holds every package the table covers, so that at the end an app registered in
        // AppRegistry with no row, or a row for an unregistered package, fails the test.
        HashSet<String> rows = new HashSet<>();
        // Failures are collected instead of thrown, so one broken app does not hide the rest; the
        // final equality check against "" prints all of them.
        StringJoiner failures = new StringJoiner("\n");
        for (App row : APPS) {
            rows.add(row.pkg);
            try {
                // A new holder for each app keeps one app's messages out of the next app's
                // conversation.
                AppRegistry.NotificationHolder holder = new AppRegistry.NotificationHolder();
                read(row, row.first, row.msgs, holder);
                if (row.second != null) read(row, row.second, row.msgs2, holder);

                // When a row has no gate, the first post without its wear reply is expected to
                // start nothing.
                service.onNotificationPosted(sbn(row.pkg, row.gate != null ? row.gate : row.first.noReply()));
                assertNull(row.pkg + ": its gate leaves this one to the system", shadowOf(app).getNextStartedService());
            } catch (AssertionError | RuntimeException failure) {
                // After a failure, any requests the app left queued are drained, so the next row
                // does not read them as its own.
                failures.add(failure.toString());
                while (shadowOf(app).getNextStartedService() != null) ;
            }
        }
        assertEquals("", failures.toString());
        // Set comparison, so the order of the rows and any duplicate rows do not matter.
        assertEquals(new HashSet<>(AppRegistry.packageNames()), rows);

        // A LINE title with nothing after its separator still gets a head.
        service.onNotificationPosted(sbn("jp.naver.line.android", Post.p("Ann - ", "yo")));
        // The title "Ann - " is sent without going through a row, and only the fact that a request
        // started is checked.
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    /** Posts one notification and reads it as a popup bound to the head's intent reads it. */
    private void read(App row, Post post, String msgs, AppRegistry.NotificationHolder holder) {
        // Each post is expected to start exactly one FlyperService request, and
        // getNextStartedService removes it from the queue.
        service.onNotificationPosted(sbn(row.pkg, post));
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(row.pkg + ": no head for " + post, intent);
        assertEquals(FlyperService.class.getName(), intent.getComponent().getClassName());

        // Across the process boundary, as Android hands the intent to FlyperService
        Intent carried = FlyperHarness.acrossProcesses(intent);
        // The extras are unparcelled when first read, so the class loader has to be set before the
        // NotificationInfo is fetched.
        carried.setExtrasClassLoader(NotificationInfo.class.getClassLoader());
        NotificationInfo info = carried.getParcelableExtra("com.cydera.flyper.DATA");

        assertEquals(row.pkg, row.key, info.getIdentifier());
        // The head id is the hash of the conversation key, so posts in one conversation reuse one
        // head; only Notifly's own tip keeps its notification id.
        assertEquals(row.pkg + ": one head per conversation", row.pkg.equals("com.cydera.notifly") ? 12052015L : row.key.hashCode(),
                carried.getLongExtra("com.cydera.flyper.ID", 0));
        holder.setNotification(info);
        // update rebuilds the handler's title and message list from the notification just stored
        // in the holder, adding to what an earlier read left there.
        holder.getHandler().update(app, holder.getNotification());
        assertEquals(row.pkg, row.header, String.valueOf(holder.getHandler().getTitle()));
        assertEquals(row.pkg, msgs, render(holder.getHandler().getMessages()));
    }

    private StatusBarNotification sbn(String pkg, Post post) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, "chat")
                .setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(post.title).setContentText(post.text);
        // A later setStyle replaces an earlier one, so a post with both big text and lines would
        // keep only the inbox style; no row sets both.
        if (post.big != null) builder.setStyle(new NotificationCompat.BigTextStyle().bigText(post.big));
        if (post.lines != null) {
            NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();
            for (String line : post.lines) inbox.addLine(line);
            builder.setStyle(inbox);
        }
        if (post.reply) {
            // The PendingIntent is mutable so the reply text can be filled into it; only the reply
            // action's presence matters to the gates.
            PendingIntent send = PendingIntent.getBroadcast(app, 0, new Intent(pkg + ".REPLY"), PendingIntent.FLAG_MUTABLE);
            builder.extend(new NotificationCompat.WearableExtender().addAction(
                    new NotificationCompat.Action.Builder(0, "Reply", send)
                            .addRemoteInput(new RemoteInput.Builder("reply").setAllowFreeFormInput(true).build()).build()));
        }
        time += 1000;
        // Arguments: package, op package, id, no tag, uid 10100, pid 0, the notification, this
        // process's user, no group key override and the new post time.
        return new StatusBarNotification(pkg, pkg, post.id, null, 10100, 0, builder.build(), Process.myUserHandle(), null, time);
    }

    /**
     * Formats each message as "[title]sender/text", leaving out the bracketed title and the
     * "sender/" part when they are null. The results are joined by " | ", the form the
     * expectations in APPS use.
     */
    private static String render(List<AppRegistry.Message> messages) {
        StringJoiner joined = new StringJoiner(" | ");
        for (AppRegistry.Message m : messages)
            joined.add((m.getTitle() != null ? "[" + m.getTitle() + "]" : "") + (m.getSender() != null ? m.getSender() + "/" : "") + m.getText());
        return joined.toString();
    }
}
