package com.teltario.messaging.messenger.zenui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.teltario.messaging.messenger.zenui.activity.MainActivity;

import java.io.File;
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
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void setUpPhone() {
        phone = new Phone();
        phone.allowApp();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    protected void seedSms(String lines) throws IOException {
        File file = File.createTempFile("sms", ".txt");
        Files.write(file.toPath(), lines.getBytes(StandardCharsets.UTF_8));
        phone.seedSms(file);
    }

    protected void start() throws Exception {
        controller = phone.start();
        activity = controller.get();
        Phone.waitFor(() -> activity.currentSMSLoader == null && !activity.arrConversation.isEmpty() || activity.isLoadAllSMS);
    }

    protected RecyclerView inbox() {
        return (RecyclerView) activity.findViewById(R.id.rv_sms);
    }

    /**
     * The inbox row showing the conversation at position, scrolled to row by row as a user does.
     */
    protected View row(int position) {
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
        return typeface != null && typeface.isBold();
    }

    protected void tap(View view) {
        view.performClick();
        Phone.idle();
    }
}
