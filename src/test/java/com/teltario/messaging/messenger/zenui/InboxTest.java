/*
 * Tests the inbox list: order, names, unread styling and avatars, paging of a long list,
 * swipe-to-clear, edit-mode selection and deletion, and the result without SMS permission. Tests
 * read the activity's arrConversation list and isLoadAllSMS flag directly, alongside the bound
 * rows. stored() counts rows in the SMS provider to confirm that deletes reach the store.
 * swipeLeft drives a row with raw touch events and then advances the main looper, so the row has
 * settled before the asserts.
 */
package com.teltario.messaging.messenger.zenui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.teltario.messaging.messenger.zenui.activity.MainActivity;


import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import phone.Phone;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InboxTest extends AppTest {
    @Test
    public void startShowsConversationsNewestFirstAndPagesToTheEnd() throws Exception {
        phone.contacts.addContact("Alice Carter", Uri.fromFile(picture(0xffe91e63)).toString(), "+15550101");
        // Alice is unread at age 1 (row 0, bold). A sent group message to +15550102 and Alice at
        // age 2 is read (row 1).
        StringBuilder sms = new StringBuilder("+15550101|inbox|0|1|Hi from Alice\n+15550102,+15550101|sent|1|2|To you both\n");
        // Adds 23 one-message conversations from +15550200 to +15550222 with ages 10 to 32. That
        // makes 25 conversations in all, with "Old 22" the oldest.
        for (int i = 0; i < 23; i++) sms.append(String.format("+155502%02d|inbox|1|%d|Old %d\n", i, 10 + i, i));
        seedSms(sms.toString());
        start();

        View first = row(0);
        assertEquals("Alice Carter", text(first, R.id.tv_sender));
        assertEquals("Hi from Alice", text(first, R.id.tv_message_content));
        assertEquals("1 minute ago", text(first, R.id.tv_receive_time));
        assertTrue(bold(first, R.id.tv_message_content));
        ImageView avatar = (ImageView) first.findViewById(R.id.imv_avatar);
        Phone.waitFor(() -> shows(avatar, 0xffe91e63));
        View group = row(1);
        // The saved contact's name comes first in the group title, though its number is second in
        // the seeded address list.
        assertEquals("Alice Carter & +15550102", text(group, R.id.tv_sender));
        assertFalse(bold(group, R.id.tv_message_content));

        // The first page and the loading row; binding the loading row reads the rest.
        assertEquals(MainActivity.PAGE_SIZE, activity.arrConversation.size());
        row(MainActivity.PAGE_SIZE);
        Phone.waitFor(() -> activity.isLoadAllSMS);
        // Once everything is read, the count is exactly 25, so the loading row is no longer an
        // item.
        assertEquals(25, inbox().getAdapter().getItemCount());
        assertEquals("Old 22", text(row(24), R.id.tv_message_content));
        // Rows shown again in other conversations' places don't keep Alice's photo.
        Phone.idle();
        // Only laid-out children are checked, which are the row views currently on screen.
        for (int i = 0; i < inbox().getChildCount(); i++)
            assertFalse(shows((ImageView) inbox().getChildAt(i).findViewById(R.id.imv_avatar), 0xffe91e63));
    }

    /**
     * A finger dragged across the row from right to left, then the row left to settle.
     */
    private void swipeLeft(View row) {
        // Every event shares one timestamp and y stays at 30, so the drag is wholly horizontal. x
        // moves from 300 through 280, 250 … 100 in steps of 30, 200 pixels in all.
        long time = android.os.SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 300, 30, 0));
        for (int x = 280; x >= 100; x -= 30)
            row.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, 30, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, 30, 0));
        // Advancing the main looper by 500 ms lets the row's settle animation run before the
        // caller checks it.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    private static boolean clearShown(View row) {
        // Clear's right edge lies inside the row only once the row has slid far enough to show it
        // whole.
        return row.findViewById(R.id.tv_clear).getRight() <= row.getWidth();
    }

    private int stored(long threadId) {
        // Counts the SMS rows still stored for the thread; 0 after a delete.
        android.database.Cursor c = activity.getContentResolver().query(Uri.parse("content://sms"), null, "thread_id=?", new String[]{"" + threadId}, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void swipeRevealsClearThatDeletesTheConversation() throws Exception {
        seedSms("+15550101|inbox|1|1|First\n+15550102|inbox|1|2|Second\n+15550103|inbox|1|3|Third\n");
        start();
        View first = row(0), second = row(1);
        swipeLeft(first);
        assertTrue(clearShown(first));
        swipeLeft(second);
        assertTrue(clearShown(second));
        // Opening the second row closes the first, so only one row is open at a time.
        assertFalse(clearShown(first));

        // The tap right after a swipe is swallowed: the row stays open, no conversation opens.
        tap(second);
        assertTrue(clearShown(second));
        assertEquals(0, ((android.view.ViewGroup) activity.findViewById(R.id.fl_detail)).getChildCount());

        // Read before the delete, while index 1 still holds "Second".
        long threadId = activity.arrConversation.get(1).threadId;
        // Tapped twice before the row goes.
        second.findViewById(R.id.tv_clear).performClick();
        tap(second.findViewById(R.id.tv_clear));
        // The two clicks delete one conversation: of three, two remain, and "Third" moves up to
        // index 1.
        assertEquals(2, activity.arrConversation.size());
        assertEquals("Third", activity.arrConversation.get(1).body);
        assertEquals(0, stored(threadId));
    }

    @Test
    public void editModeMarksAndDeletesConversations() throws Exception {
        seedSms("+15550101|inbox|1|1|First\n+15550102|inbox|1|2|Second\n+15550103|inbox|1|3|Third\n");
        start();
        // Ages 1, 2 and 3 put First, Second and Third at indices 0, 1 and 2.
        long first = activity.arrConversation.get(0).threadId, third = activity.arrConversation.get(2).threadId;
        View edit = activity.findViewById(R.id.tv_edit);
        tap(edit);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.imv_checked).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_view).getVisibility());
        tap(row(0));
        tap(row(2));
        assertEquals("2 selected", text(activity.bottom_view, R.id.tv_marked));
        assertEquals(R.drawable.ic_checked, checkedIcon(row(2)));
        tap(row(2));
        assertEquals(R.drawable.ic_unchecked, checkedIcon(row(2)));
        assertEquals("1 selected", text(activity.bottom_view, R.id.tv_marked));
        // Row 2 is marked again, so the delete takes First and Third and leaves Second.
        tap(row(2));

        View delete = activity.findViewById(R.id.tv_delete);
        assertTrue(delete.isEnabled());
        tap(delete);
        assertEquals(1, activity.arrConversation.size());
        assertEquals("Second", activity.arrConversation.get(0).body);
        assertEquals(0, stored(first) + stored(third));
        // With nothing marked, delete is disabled.
        assertFalse(delete.isEnabled());

        // Marks row 0 and then leaves edit mode. On entering again row 0 is unmarked, so marks do
        // not carry over.
        tap(row(0));
        tap(edit);
        assertEquals(View.GONE, row(0).findViewById(R.id.imv_checked).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_view).getVisibility());
        tap(edit);
        assertEquals(R.drawable.ic_unchecked, checkedIcon(row(0)));
    }

    private static int checkedIcon(View row) {
        return org.robolectric.Shadows.shadowOf(((ImageView) row.findViewById(R.id.imv_checked)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void withoutSmsPermissionTheInboxStopsLoading() throws Exception {
        seedSms("+15550101|inbox|1|1|Hi\n");
        org.robolectric.Shadows.shadowOf(phone.app).denyPermissions(android.Manifest.permission.READ_SMS);
        start();
        // Loading counts as finished with an empty list, although one SMS is stored.
        assertTrue(activity.isLoadAllSMS);
        assertEquals(0, inbox().getAdapter().getItemCount());
    }
}
