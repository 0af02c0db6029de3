/*
 * The app's start on this machine: the phone's stores seeded from text files, the user's first
 * settings made, MainActivity launched by its launcher intent; prints the inbox rows shown and
 * writes a picture of the screen. Run by the README's start command, not by the tests.
 */
package phone;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.teltario.messaging.messenger.zenui.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        phone.seedContacts(new File(System.getProperty("contacts", "stubs/phone/seed/contacts.txt")));
        phone.seedSms(new File(System.getProperty("sms", "stubs/phone/seed/sms.txt")));
        phone.allowApp();
        final Activity activity = phone.start().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_sms);
        // The first page is read in the background; the photos load after it.
        Phone.waitFor(() -> list.getAdapter().getItemCount() > 0 && list.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        Phone.waitFor(() -> true);
        Thread.sleep(500);
        Phone.idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.ll_conversation_container).getVisibility() != View.VISIBLE) continue;
            TextView content = (TextView) row.findViewById(R.id.tv_message_content);
            boolean unread = content.getTypeface() != null && content.getTypeface().isBold();
            System.out.println(text(row, R.id.tv_sender) + " | " + content.getText() + " | " + text(row, R.id.tv_receive_time) + (unread ? " | unread" : ""));
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("png", "target/screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
