/*
 * Base for Robolectric UI tests. Each test gets a new Phone with the app allowed, seeds messages,
 * and starts MainActivity through the phone. It then drives the app as a user would, tapping views
 * and waiting on the main looper with Phone.idle and Phone.waitFor. Helpers find the inbox, a
 * conversation's messages and the compose screen by view id. The activity is run down after every
 * test that started it.
 */
package com.teltario.messaging.messenger.zenui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.ex.chips.RecipientEditTextView;

import com.teltario.messaging.messenger.zenui.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import phone.Phone;

/**
 * The app on a phone whose user has allowed it, started from its launcher intent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Phone phone;
    /**
     * Null until start, which tells tearDown whether there is an activity to stop.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void setUpPhone() {
        phone = new Phone();
        phone.allowApp();
    }

    @After
    public void tearDown() {
        // Runs the lifecycle down in order: pause, then stop, then destroy.
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * A picture file of one colour.
     */
    protected static File picture(int color) throws IOException {
        File file = File.createTempFile("picture", ".png");
        // Every pixel has the one colour, so shows can test pixel (0, 0) alone.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Whether the image view shows a bitmap of that colour.
     */
    protected static boolean shows(ImageView view, int color) {
        // Any other kind of drawable, or a first pixel of another colour, gives false.
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0) == color;
    }

    protected void seedSms(String lines) throws IOException {
        File file = File.createTempFile("sms", ".txt");
        // The lines go to a temporary UTF-8 file, which is what Phone.seedSms takes.
        Files.write(file.toPath(), lines.getBytes(StandardCharsets.UTF_8));
        phone.seedSms(file);
    }

    protected void start() throws Exception {
        controller = phone.start();
        activity = controller.get();
        // && binds tighter than ||: ready when no loader runs and conversations exist, or when
        // everything is loaded, which also covers an empty inbox.
        Phone.waitFor(() -> activity.currentSMSLoader == null && !activity.arrConversation.isEmpty() || activity.isLoadAllSMS);
    }

    protected RecyclerView inbox() {
        return (RecyclerView) activity.findViewById(R.id.rv_sms);
    }

    /**
     * The inbox row showing the conversation at position, scrolled to row by row as a user does.
     */
    protected View row(int position) {
        // findViewHolderForAdapterPosition finds only rows that are laid out, so each scroll is
        // followed by idle to let the RecyclerView bind it.
        for (int i = 0; i <= position; i++) {
            inbox().scrollToPosition(i);
            Phone.idle();
        }
        return inbox().findViewHolderForAdapterPosition(position).itemView;
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static boolean bold(View parent, int id) {
        android.graphics.Typeface typeface = ((TextView) parent.findViewById(id)).getTypeface();
        // A TextView without a typeface counts as not bold.
        return typeface != null && typeface.isBold();
    }

    protected void tap(View view) {
        view.performClick();
        // Runs work that the click posted to the main looper before the test looks again.
        Phone.idle();
    }

    protected void back() {
        tap(activity.findViewById(R.id.tv_back));
    }

    protected RecyclerView messages() {
        return (RecyclerView) activity.findViewById(R.id.rv_message_detail);
    }

    /**
     * The conversation's message at position, 0 being the newest, at the bottom.
     */
    protected View message(int position) {
        messages().scrollToPosition(position);
        Phone.idle();
        return messages().findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Taps the conversation's row and waits for its messages.
     */
    protected void open(int position, int messageCount) {
        tap(row(position));
        Phone.waitFor(() -> messages() != null && messages().getAdapter().getItemCount() == messageCount);
    }

    protected EditText input() {
        return (EditText) activity.findViewById(R.id.edt_message_input);
    }

    /**
     * Exact ARGB values, compared with the pixel read from the send icon.
     */
    protected static final int GREEN = 0xff2e7d32, BROWN = 0xff8d6e63;

    /**
     * The colour at the left end of the send icon: green when there is something to send.
     */
    protected int sendIconColor() {
        Phone.waitFor(() -> ((ImageView) activity.findViewById(R.id.imv_send_btn)).getDrawable() != null);
        Drawable icon = ((ImageView) activity.findViewById(R.id.imv_send_btn)).getDrawable();
        // The drawable is drawn into a bitmap at its intrinsic size, since its colour can only be
        // read as pixels; x 8 at half height samples its left end.
        Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        icon.draw(new Canvas(bitmap));
        return bitmap.getPixel(8, bitmap.getHeight() / 2);
    }

    protected View newMessage() {
        return activity.findViewById(R.id.ll_main_content_container);
    }

    /**
     * Taps compose and waits for the new-message screen to slide in.
     */
    protected void compose() {
        tap(activity.findViewById(R.id.tv_compose));
        // The screen and its parent both at y 0 means the slide-in has finished.
        Phone.waitFor(() -> newMessage().getY() == 0 && ((View) newMessage().getParent()).getY() == 0);
    }

    /**
     * Each number typed, then the keyboard's Done, which makes it a recipient.
     */
    protected void recipients(String... numbers) {
        RecipientEditTextView contact = (RecipientEditTextView) activity.findViewById(R.id.edt_contact);
        contact.requestFocus();
        for (String number : numbers) {
            // Inserted one character at a time at the cursor, so the field sees each edit as
            // typed.
            for (char c : number.toCharArray()) contact.getText().insert(contact.getSelectionEnd(), String.valueOf(c));
            contact.onEditorAction(EditorInfo.IME_ACTION_DONE);
            Phone.idle();
        }
    }
}
