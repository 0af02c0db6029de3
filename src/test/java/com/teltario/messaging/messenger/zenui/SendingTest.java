/*
 * Covers sending SMS from an open group conversation, resending a failed message, and the
 * new-message screen with contact suggestions. It also covers the prompt to become the default SMS
 * app. Each send is checked at two ends. ShadowSmsManager records the last multipart send, and
 * count() queries the SMS provider for rows the app stored by thread, address, body and type.
 * Types 3, 4 and 5 are the provider's draft, outbox and failed values.
 */
package com.teltario.messaging.messenger.zenui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Filterable;

import com.android.ex.chips.RecipientEditTextView;
import com.android.ex.chips.RecipientEntry;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendingTest extends AppTest {
    private ShadowSmsManager smsManager() {
        return shadowOf(SmsManager.getDefault());
    }

    private int count(String selection, String... args) {
        Cursor c = activity.getContentResolver().query(Uri.parse("content://sms"), null, selection, args, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    private long threadOf(String... numbers) {
        // Creates the thread if none exists. The set makes the order of the numbers irrelevant, so
        // a group maps to one thread id.
        return Telephony.Threads.getOrCreateThreadId(activity, new HashSet<>(Arrays.asList(numbers)));
    }

    @Test
    public void sendInAGroupConversation() throws Exception {
        seedSms("+15550101,+15550102|inbox|1|20|Lunch?\n");
        start();
        open(0, 1);
        // The send icon is brown while the field is empty and turns green once text is typed; the
        // change is polled.
        assertEquals(BROWN, sendIconColor());
        input().setText("Noon is fine");
        Phone.waitFor(() -> sendIconColor() == GREEN);
        tap(activity.findViewById(R.id.imv_send_btn));

        assertEquals("Noon is fine", ((android.widget.TextView) message(0).findViewById(R.id.message_content)).getText().toString());
        // A group send stores one row in each member's own thread, plus one outbox row (type 4) in
        // the group thread.
        assertEquals(1, count("thread_id=? AND address=? AND body=?", "" + threadOf("+15550101"), "+15550101", "Noon is fine"));
        assertEquals(1, count("thread_id=? AND address=? AND body=?", "" + threadOf("+15550102"), "+15550102", "Noon is fine"));
        assertEquals(1, count("thread_id=? AND type=4 AND body=?", "" + threadOf("+15550101", "+15550102"), "Noon is fine"));
        // Only the last send is recorded, so its destination is the second member.
        ShadowSmsManager.TextMultipartParams sent = smsManager().getLastSentMultipartTextMessageParams();
        assertEquals("+15550102", sent.getDestinationAddress());
        assertEquals("", input().getText().toString());
        // No draft row is left behind after sending.
        assertEquals(0, count("type=3"));

        // The send failed: the shown message is now the stored row, failed, with its resend button.
        sent.getSentIntents().get(0).send(activity, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        Phone.waitFor(() -> message(0).findViewById(R.id.imv_resend).getVisibility() == View.VISIBLE);
        // The failure is stored as type 5 for +15550102, the number of the recorded send.
        assertEquals(1, count("type=5 AND address=?", "+15550102"));
    }

    @Test
    public void resendAFailedMessage() throws Exception {
        // Ages 20 and 10 make the failed message the newest, so it is message(0).
        seedSms("+15550101|inbox|1|20|Call me\n+15550101|failed|1|10|On my way\n");
        start();
        open(0, 2);
        View failed = message(0);
        assertEquals(View.VISIBLE, failed.findViewById(R.id.imv_resend).getVisibility());
        assertEquals(R.drawable.message_detail_my_text_fail_background,
                shadowOf(failed.findViewById(R.id.ll_message_container).getBackground()).getCreatedFromResId());

        tap(failed.findViewById(R.id.imv_resend));
        assertEquals("+15550101", smsManager().getLastSentMultipartTextMessageParams().getDestinationAddress());
        // Resending replaces the failed row with an outbox row in place. The thread still has two
        // items, and the resend button is hidden.
        assertEquals(0, count("type=5"));
        assertEquals(1, count("type=4 AND body=?", "On my way"));
        assertEquals(2, messages().getAdapter().getItemCount());
        assertEquals(View.GONE, message(0).findViewById(R.id.imv_resend).getVisibility());
    }

    @Test
    public void sendFromTheNewMessageScreen() throws Exception {
        phone.contacts.addContact("Alice Carter", null, "+15550101");
        seedSms("+15550101|inbox|1|20|Hello\n");
        start();
        compose();
        // Suggestions come from the phone's contacts.
        RecipientEditTextView contact = (RecipientEditTextView) activity.findViewById(R.id.edt_contact);
        ((Filterable) contact.getAdapter()).getFilter().filter("Ali");
        Phone.waitFor(() -> contact.getAdapter().getCount() == 1);
        assertEquals("+15550101", ((RecipientEntry) contact.getAdapter().getItem(0)).getDestination());
        // The suggestion is not picked, so the send goes to +15550105 only.
        recipients("+15550105");
        input().setText("Hi there");
        tap(activity.findViewById(R.id.imv_send_btn));
        assertEquals("+15550105", smsManager().getLastSentMultipartTextMessageParams().getDestinationAddress());
        Phone.waitFor(() -> newMessage().getY() > 0);
        assertEquals("+15550105", text(row(0), R.id.tv_sender));
        assertEquals("Hi there", text(row(0), R.id.tv_message_content));

        compose();
        recipients("+15550106", "+15550107");
        input().setText("Both of you");
        tap(activity.findViewById(R.id.imv_send_btn));
        assertEquals(1, count("address=? AND body=?", "+15550106", "Both of you"));
        assertEquals(1, count("address=? AND body=?", "+15550107", "Both of you"));
        // Two recipients give one row in each number's thread plus one in their shared thread, as
        // in the group conversation.
        assertEquals(1, count("thread_id=? AND body=?", "" + threadOf("+15550106", "+15550107"), "Both of you"));

        compose();
        // Cleared so the asserts below see only sends made from here on.
        smsManager().clearLastSentMultipartTextMessageParams();
        input().setText("To nobody");
        tap(activity.findViewById(R.id.imv_send_btn));
        assertEquals("No recipient ...", ShadowToast.getTextOfLatestToast());
        assertNull(smsManager().getLastSentMultipartTextMessageParams());
        recipients("+15550108");
        input().setText("");
        tap(activity.findViewById(R.id.imv_send_btn));
        // A recipient with empty text also sends nothing.
        assertNull(smsManager().getLastSentMultipartTextMessageParams());
        tap(activity.findViewById(R.id.tv_cancel));
        Phone.waitFor(() -> newMessage().getY() > 0);
    }

    @Test
    public void sendAsksToBecomeTheDefaultSmsApp() throws Exception {
        seedSms("+15550101|inbox|1|20|Hello\n");
        // Another package is made the default SMS app, so a send must ask to change the default
        // instead of sending.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        start();
        open(0, 1);
        input().setText("Hi");
        tap(activity.findViewById(R.id.imv_send_btn));
        assertNull(smsManager().getLastSentMultipartTextMessageParams());
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, asked.getAction());

        tap(activity.findViewById(R.id.tv_back));
        compose();
        recipients("+15550105");
        input().setText("Hi");
        tap(activity.findViewById(R.id.imv_send_btn));
        assertNull(smsManager().getLastSentMultipartTextMessageParams());
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, shadowOf(activity).getNextStartedActivity().getAction());
        // Neither attempt stored the text, except possibly as a draft (type 3), which this query
        // leaves out.
        assertEquals(0, count("type!=3 AND body=?", "Hi"));
    }
}
