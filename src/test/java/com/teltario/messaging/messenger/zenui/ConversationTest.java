/*
 * Exercises an open conversation: message order and sides, read marking, drafts, SMS arriving
 * while the thread is open, and links with page previews. Each test seeds the message store,
 * starts the app and opens inbox row 0 with open(). Its second argument matches the number of
 * messages the test then expects in the thread. readOf queries the SMS provider directly, so read
 * checks cover what was stored and not only what is drawn. The link test serves its page from a
 * local HTTP server and registers a browser activity so the view intent resolves.
 */
package com.teltario.messaging.messenger.zenui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import phone.Phone;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConversationTest extends AppTest {
    /**
     * Returns the read column of the first SMS row with exactly this body. Bodies are unique
     * within each test, so the first match is the one meant.
     */
    private int readOf(String body) {
        Cursor c = activity.getContentResolver().query(Uri.parse("content://sms"), new String[]{"read"}, "body=?", new String[]{body}, null);
        c.moveToFirst();
        int read = c.getInt(0);
        c.close();
        return read;
    }

    @Test
    public void openShowsTheThreadInTimeOrderAndMarksItRead() throws Exception {
        phone.contacts.addContact("Alice Carter", null, "+15550101");
        // The read flag 0 on the incoming message makes row 0 bold before opening. Age 20 makes it
        // newer than the sent message at 30.
        seedSms("+15550101|sent|1|30|Are you coming?\n+15550101|inbox|0|20|Yes, on my way\n");
        phone.addMms(new String[]{"+15550101"}, 1, 1, java.nio.file.Files.readAllBytes(picture(0xff43a047).toPath()), "Look");
        start();
        assertTrue(bold(row(0), R.id.tv_message_content));

        open(0, 3);
        assertEquals("Alice Carter", text(activity.getWindow().getDecorView(), R.id.tv_title));
        // The newest at the bottom, at position 0 of the reversed list.
        assertEquals("Look", text(message(0), R.id.message_content));
        assertEquals(View.VISIBLE, message(0).findViewById(R.id.imv_attachment).getVisibility());
        assertEquals("Yes, on my way", text(message(1), R.id.message_content));
        // Received messages sit at the start side of their container and sent ones at the end.
        assertEquals(Gravity.START, gravity(message(1)));
        assertEquals("Are you coming?", text(message(2), R.id.message_content));
        assertEquals(Gravity.END, gravity(message(2)));
        // The attachment picture is polled, since it need not be set when the row is first bound.
        Phone.waitFor(() -> ((android.widget.ImageView) message(0).findViewById(R.id.imv_attachment)).getDrawable() != null);
        // Opening the thread must store read=1 for the message that was unread.
        assertEquals(1, readOf("Yes, on my way"));

        back();
        // The row is no longer bold because opening the thread marked it read.
        assertFalse(bold(row(0), R.id.tv_message_content));
    }

    /**
     * Assumes the container's parent is a FrameLayout; other layout params would make the cast
     * fail.
     */
    private static int gravity(View message) {
        return ((FrameLayout.LayoutParams) message.findViewById(R.id.fl_message_container).getLayoutParams()).gravity;
    }

    @Test
    public void draftIsKeptUntilCleared() throws Exception {
        seedSms("+15550101|inbox|1|20|Hello\n");
        start();
        open(0, 1);
        input().setText("See you at");
        back();
        open(0, 1);
        assertEquals("See you at", input().getText().toString());
        // An emptied field on leaving must clear the draft, not keep the earlier text.
        input().setText("");
        back();
        open(0, 1);
        assertEquals("", input().getText().toString());
    }

    @Test
    public void incomingSmsShowsInTheOpenThreadAndAsANewConversation() throws Exception {
        seedSms("+15550101|inbox|1|20|Hello\n");
        start();
        open(0, 1);
        // Sent, not yet confirmed by the phone, when the answer comes.
        input().setText("On my way");
        tap(activity.findViewById(R.id.imv_send_btn));
        phone.receiveSms("+15550101", "Are you there?");
        // The sent message and the answer must both appear, three items in all, with the answer
        // newest at position 0.
        Phone.waitFor(() -> messages().getAdapter().getItemCount() == 3);
        assertEquals("Are you there?", text(message(0), R.id.message_content));
        assertEquals("On my way", text(message(1), R.id.message_content));
        // Checks that three row views are actually laid out, not only that the adapter holds three
        // items.
        assertEquals(3, messages().getChildCount());
        // A message arriving in the open thread is stored as read, polled since the write need not
        // be done when the row shows.
        Phone.waitFor(() -> readOf("Are you there?") == 1);

        // Received while the other thread is open, then checked after going back: a new, unread
        // conversation at the top of the inbox.
        phone.receiveSms("+15550199", "New number here");
        back();
        assertEquals("+15550199", text(row(0), R.id.tv_sender));
        assertEquals("New number here", text(row(0), R.id.tv_message_content));
        assertTrue(bold(row(0), R.id.tv_message_content));
    }

    @Test
    public void linkIsUnderlinedOpensAndShowsThePagePreview() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from getAddress to build
        // the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page", exchange -> {
            // The og:title differs from the title element, so the preview text shows which of the
            // two is used.
            byte[] page = "<html><head><title>Ignored</title><meta property=\"og:title\" content=\"Cup Final Tickets\"></head></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page";
            // The newer message (20) holds the served URL and is message(0). The older one (30)
            // points at port 1, where no page is expected.
            seedSms("+15550101|inbox|1|30|Was http://127.0.0.1:1/gone\n+15550101|inbox|1|20|Tickets: " + url + " today\n");
            // The phone's browser, which opens web addresses.
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            ResolveInfo browser = new ResolveInfo();
            browser.activityInfo = new android.content.pm.ActivityInfo();
            browser.activityInfo.packageName = "browser";
            browser.activityInfo.name = "Browser";
            // Registers the browser for this exact view intent in the application's package
            // manager, so the link's click resolves.
            shadowOf(activity().getPackageManager()).addResolveInfoForIntent(view, browser);
            start();
            open(0, 2);

            TextView content = (TextView) message(0).findViewById(R.id.message_content);
            Spanned text = (Spanned) content.getText();
            ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
            assertEquals(1, links.length);
            // Exactly one clickable span, covering only the URL and not the "Tickets:" prefix or "
            // today".
            assertEquals(url, text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
            TextPaint paint = new TextPaint();
            // Applies the span's styling to a fresh paint so the underline can be read without
            // drawing.
            links[0].updateDrawState(paint);
            assertTrue(paint.isUnderlineText());
            links[0].onClick(content);
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Uri.parse(url), opened.getData());

            ViewGroup preview = (ViewGroup) message(0).findViewById(R.id.preview_link);
            // The preview's second child is taken as its title. It is polled because the page is
            // fetched over HTTP after the row is shown.
            Phone.waitFor(() -> "Cup Final Tickets".equals(((TextView) preview.getChildAt(1)).getText().toString()));
            assertEquals(View.VISIBLE, preview.getVisibility());
            // A page that can't be had shows no preview.
            Phone.waitFor(() -> message(1).findViewById(R.id.preview_link).getVisibility() == View.GONE);
        } finally {
            // Stopped with no delay in finally, so a failed assert does not leave the server
            // running.
            server.stop(0);
        }
    }

    /**
     * Named activity() but returns the application, whose package manager holds the browser
     * registration.
     */
    private android.app.Application activity() {
        return phone.app;
    }
}
