/*
 * Drives the conversation details panel under Robolectric. Each test seeds SMS rows, starts the
 * app, and opens a conversation from the inbox and then its details panel through details(). It
 * then checks what the panel shows and which intents its controls start. Do-not-disturb checks
 * read which drawable resource the switch icon was created from, not its pixels, so they depend on
 * the switch_on and switch_off resources.
 */
package com.teltario.messaging.messenger.zenui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;

import com.teltario.messaging.messenger.zenui.fragment.MyProfileDetailFragment;


import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import phone.Phone;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactDetailsTest extends AppTest {
    /**
     * Opens the conversation in the given inbox row and waits until its message list exists. It
     * then taps the details control and returns the root view of the fragment registered under the
     * profile detail tag. If the tap has not added that fragment, findFragmentByTag gives null and
     * the call throws.
     */
    private View details(int position) {
        tap(row(position));
        Phone.waitFor(() -> activity.findViewById(R.id.rv_message_detail) != null);
        tap(activity.findViewById(R.id.tv_details));
        return activity.getSupportFragmentManager().findFragmentByTag(MyProfileDetailFragment.PROFILE_DETAIL_FRAGMENT).getView();
    }

    /**
     * Each call takes one entry off Robolectric's queue of started activities. Intents must
     * therefore be read in the order the taps started them, and kept in a variable to assert more
     * than once.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void callAndEditOrAddTheContact() throws Exception {
        // The photo URI points at the file picture() makes for this colour value, and the avatar
        // wait below looks for the same value.
        long contactId = phone.contacts.addContact("Alice Carter", Uri.fromFile(picture(0xffe91e63)).toString(), "+15550101");
        // Smaller fourth-field values sort first in the inbox, so row 0 is Alice (10) and row 1 is
        // the unknown number (20), as the name asserts confirm.
        seedSms("+15550101|inbox|1|10|Hi\n+15550199|inbox|1|20|Who is this?\n");
        start();
        View details = details(0);
        assertEquals("Alice Carter", text(details, R.id.tv_name));
        ImageView avatar = (ImageView) details.findViewById(R.id.imv_avatar);
        // Polled rather than asserted, since the photo need not be in place when the panel first
        // shows.
        Phone.waitFor(() -> shows(avatar, 0xffe91e63));

        tap(details.findViewById(R.id.imv_call));
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:+15550101"), call.getData());
        // With CALL_PHONE denied, the same tap must not dial. Robolectric records the permission
        // request as a started activity, so started() returns it instead of a call intent.
        shadowOf(phone.app).denyPermissions(Manifest.permission.CALL_PHONE);
        tap(details.findViewById(R.id.imv_call));
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started().getAction());
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        tap(details.findViewById(R.id.ll_info));
        Intent edit = started();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // The expected lookup key is "lookup-" followed by the id of the contact added above.
        assertEquals(ContactsContract.Contacts.getLookupUri(contactId, "lookup-" + contactId), edit.getData());

        // Done closes the panel and back returns to the inbox, which is where details() expects to
        // start.
        tap(details.findViewById(R.id.imv_done));
        tap(activity.findViewById(R.id.tv_back));
        details = details(1);
        assertEquals("+15550199", text(details, R.id.tv_name));
        // A number with no saved contact cannot be edited, so the info row asks to show or create
        // a contact for its tel: URI instead.
        tap(details.findViewById(R.id.ll_info));
        Intent create = started();
        assertEquals("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", create.getAction());
        assertEquals(Uri.parse("tel:+15550199"), create.getData());
    }

    /**
     * Reads the resource id the icon's drawable came from, which tells switch_on from switch_off
     * without comparing bitmaps.
     */
    private int dndIcon(View details) {
        return shadowOf(((ImageView) details.findViewById(R.id.imv_do_not_disturb)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void doNotDisturbIsKept() throws Exception {
        seedSms("+15550101|inbox|1|10|Hi\n");
        start();
        View details = details(0);
        assertEquals(R.drawable.switch_off, dndIcon(details));
        tap(details.findViewById(R.id.ll_do_not_disturb));
        assertEquals(R.drawable.switch_on, dndIcon(details));
        tap(details.findViewById(R.id.imv_done));
        // Done removes the panel, so the next tap on details rebuilds it and must show the saved
        // state, not a default.
        assertNull(activity.findViewById(R.id.ll_do_not_disturb));

        // The conversation is still open here, so the panel is reopened directly instead of
        // through details(), which starts from the inbox.
        tap(activity.findViewById(R.id.tv_details));
        details = activity.getSupportFragmentManager().findFragmentByTag(MyProfileDetailFragment.PROFILE_DETAIL_FRAGMENT).getView();
        assertEquals(R.drawable.switch_on, dndIcon(details));
        tap(details.findViewById(R.id.ll_do_not_disturb));
        assertEquals(R.drawable.switch_off, dndIcon(details));
        tap(details.findViewById(R.id.imv_done));
        tap(activity.findViewById(R.id.tv_details));
        details = activity.getSupportFragmentManager().findFragmentByTag(MyProfileDetailFragment.PROFILE_DETAIL_FRAGMENT).getView();
        assertEquals(R.drawable.switch_off, dndIcon(details));
    }

    @Test
    public void doNotDisturbOffClearsEveryNumberOfTheGroup() throws Exception {
        // Gives three conversations: the group (5) first, then +15550102 alone (10) and +15550101
        // alone (20). Rows 1 and 2 are the members' own conversations.
        seedSms("+15550101,+15550102|inbox|1|5|Hi all\n+15550102|inbox|1|10|Hi\n+15550101|inbox|1|20|Hello\n");
        start();
        View details = details(0);
        // On then off in the group; each member's single conversation must then read off too.
        tap(details.findViewById(R.id.ll_do_not_disturb));
        tap(details.findViewById(R.id.ll_do_not_disturb));
        assertEquals(R.drawable.switch_off, dndIcon(details));
        tap(details.findViewById(R.id.imv_done));
        back();
        assertEquals(R.drawable.switch_off, dndIcon(details(1)));
        tap(activity.findViewById(R.id.imv_done));
        back();
        assertEquals(R.drawable.switch_off, dndIcon(details(2)));
    }

    @Test
    public void detailsStayOpenWhenTheScreenIsRecreated() throws Exception {
        seedSms("+15550101|inbox|1|10|Hi\n");
        start();
        details(0);
        // Recreation builds a new activity instance, so the field is replaced before any lookup,
        // and idle runs the pending restore work.
        controller.recreate();
        activity = controller.get();
        Phone.idle();
        assertEquals("+15550101", text(activity.findViewById(R.id.fl_detail), R.id.tv_name));
        // The first back closes only the details panel and leaves the one-message conversation.
        // The second back closes the conversation and returns to the inbox.
        back();
        assertNull(activity.findViewById(R.id.tv_name));
        assertEquals(1, messages().getAdapter().getItemCount());
        back();
        assertNull(messages());
        assertEquals("Hi", text(row(0), R.id.tv_message_content));
    }
}
