package com.teltario.messaging.messenger.zenui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.teltario.messaging.messenger.zenui.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import phone.Phone;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InboxTest extends AppTest {
    @Test
    public void startShowsConversationsNewestFirstAndPagesToTheEnd() throws Exception {
        File photo = File.createTempFile("photo", ".png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffe91e63);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        phone.contacts.addContact("Alice Carter", Uri.fromFile(photo).toString(), "+15550101");
        StringBuilder sms = new StringBuilder("+15550101|inbox|0|1|Hi from Alice\n+15550102,+15550101|sent|1|2|To you both\n");
        for (int i = 0; i < 23; i++) sms.append(String.format("+155502%02d|inbox|1|%d|Old %d\n", i, 10 + i, i));
        seedSms(sms.toString());
        start();

        View first = row(0);
        assertEquals("Alice Carter", text(first, R.id.tv_sender));
        assertEquals("Hi from Alice", text(first, R.id.tv_message_content));
        assertEquals("1 minute ago", text(first, R.id.tv_receive_time));
        assertTrue(bold(first, R.id.tv_message_content));
        ImageView avatar = (ImageView) first.findViewById(R.id.imv_avatar);
        Phone.waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(0, 0) == 0xffe91e63);
        View group = row(1);
        assertEquals("Alice Carter & +15550102", text(group, R.id.tv_sender));
        assertFalse(bold(group, R.id.tv_message_content));

        // The first page and the loading row; binding the loading row reads the rest.
        assertEquals(MainActivity.PAGE_SIZE, activity.arrConversation.size());
        row(MainActivity.PAGE_SIZE);
        Phone.waitFor(() -> activity.isLoadAllSMS);
        assertEquals(25, inbox().getAdapter().getItemCount());
        assertEquals("Old 22", text(row(24), R.id.tv_message_content));
    }
}
