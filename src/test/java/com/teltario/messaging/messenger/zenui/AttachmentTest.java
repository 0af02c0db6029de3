package com.teltario.messaging.messenger.zenui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.teltario.messaging.messenger.zenui.custom.handwriting.MyHandWritingCanvas;
import com.teltario.messaging.messenger.zenui.fragment.NewSMSFragment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSmsManager;

import phone.Phone;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttachmentTest extends AppTest {
    private ShadowSmsManager smsManager() {
        // The shadow records the last messages handed to the default SmsManager instead of sending
        // them.
        return shadowOf(SmsManager.getDefault());
    }

    /**
     * A picture taken with the phone, in its MediaStore.
     */
    private void takePicture(int color) throws Exception {
        ContentValues values = new ContentValues();
        // A MediaStore image row whose _data points at a temporary PNG of that colour.
        values.put("_data", picture(color).getPath());
        values.put("mime_type", "image/png");
        phone.app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private void tapAndSettle(int id) {
        tap(activity.findViewById(id));
        SystemClock.sleep(0);
        // Advances the main looper by 500 ms so delayed work posted by the tap has run before the
        // test goes on.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    /**
     * More, then the camera: the gallery; taps its first picture.
     */
    private void attachPicture() {
        tapAndSettle(R.id.imv_more_and_draw);
        tapAndSettle(R.id.imv_camera);
        RecyclerView gallery = (RecyclerView) activity.findViewById(R.id.rv_gallery);
        tap(gallery.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imv_top));
        // The attachment preview shows at once; its image arrives later, hence the wait.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_mms_image).getVisibility());
        Phone.waitFor(() -> ((ImageView) activity.findViewById(R.id.imTabTextMms)).getDrawable() != null);
    }

    /**
     * The PDU of the last MMS sent, as the phone's SmsManager was given it.
     */
    private String lastMmsSent() throws Exception {
        Uri pdu = smsManager().getLastSentMultimediaMessageParams().getContentUri();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = activity.getContentResolver().openInputStream(pdu)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        // ISO-8859-1 maps each byte to one char, so binary PDU bytes survive and can be searched
        // with contains.
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private int storedMms(String... numbers) {
        // No numbers means no selection and a count of all MMS. Otherwise it counts the first
        // number's thread, which getOrCreateThreadId creates if missing, so an unknown number
        // counts 0.
        String thread = numbers.length == 0 ? null : "thread_id=" + Telephony.Threads.getOrCreateThreadId(activity, numbers[0]);
        Cursor c = activity.getContentResolver().query(Uri.parse("content://mms"), null, thread, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void pictureFromTheGallerySentAsMmsInAConversation() throws Exception {
        takePicture(0xff43a047);
        takePicture(0xff1e88e5);
        takePicture(0xffe53935);
        seedSms("+15550101,+15550102|inbox|1|20|Photos?\n");
        start();
        open(0, 1);
        attachPicture();
        // Attaching turns the send icon green; closing the attachment turns it brown again.
        Phone.waitFor(() -> sendIconColor() == GREEN);
        tap(activity.findViewById(R.id.imTabTextClose));
        Phone.waitFor(() -> sendIconColor() == BROWN);

        // Another load of the gallery's first picture, kept meanwhile.
        Cursor first = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, null, null, "date_added DESC");
        first.moveToFirst();
        Bitmap[] shared = new Bitmap[1];
        // Holds the loaded bitmap as Glide delivers it, outside any view.
        SimpleTarget<Bitmap> other = new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                shared[0] = resource;
            }
        };
        Glide.with(activity).load(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, first.getLong(0))).asBitmap().into(other);
        first.close();
        // Waits until Glide has delivered it, so the same bitmap is in use when the picture is
        // attached again.
        Phone.waitFor(() -> shared[0] != null);
        attachPicture();
        input().setText("From the beach");
        tap(activity.findViewById(R.id.imv_send_btn));
        // Both numbers' MMS must be stored and the list must reach three items before the checks
        // below.
        Phone.waitFor(() -> storedMms() == 2 && messages().getAdapter().getItemCount() == 3);
        // Position 0 is the newest message, the one just sent.
        assertEquals(View.VISIBLE, message(0).findViewById(R.id.imv_attachment).getVisibility());
        String pdu = lastMmsSent();
        assertTrue(pdu.contains("From the beach"));
        // The picture, as the JPEG that klinker makes of it.
        assertTrue(pdu.contains("\u00ff\u00d8\u00ff"));
        // One MMS to each number, stored in that number's conversation.
        assertEquals(1, storedMms("+15550101"));
        assertEquals(1, storedMms("+15550102"));
        // The phone stores the sender's own MMS as read.
        back();
        // Each row is scrolled to and checked; none shows its snippet in bold.
        for (int i = 0; i < inbox().getAdapter().getItemCount(); i++)
            assertFalse(bold(row(i), R.id.tv_message_content));
        // Glide's bitmap of the picture, shared with every other load of it, is still whole.
        assertFalse(shared[0].isRecycled());
        Glide.clear(other);
    }

    /**
     * Two strokes on the handwriting panel, then its send.
     */
    private MyHandWritingCanvas drawAndSend() {
        tapAndSettle(R.id.imv_more_and_draw);
        tapAndSettle(R.id.imv_more_and_draw);
        View canvas = activity.findViewById(R.id.canvas);
        long time = SystemClock.uptimeMillis();
        for (int stroke = 0; stroke < 2; stroke++) {
            // Each stroke is down, move, up, shifted 50 px right per stroke: (10, 10) to (40, 60),
            // then (60, 10) to (90, 60).
            canvas.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10 + 50 * stroke, 10, 0));
            canvas.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 40 + 50 * stroke, 60, 0));
            canvas.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 40 + 50 * stroke, 60, 0));
        }
        // Frames run as the clock goes, not at once, so that the replay takes its time.
        ShadowChoreographer.setPaused(true);
        tap(activity.findViewById(R.id.tv_send));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_mms_paint).getVisibility());
        MyHandWritingCanvas replay = (MyHandWritingCanvas) activity.findViewById(R.id.view_mms_paint);
        assertEquals(4, replay.getArrPointPaint().size());
        // Send is disabled right after the drawing is sent and must turn enabled later, which the
        // paused frames give time to see.
        assertFalse(activity.findViewById(R.id.imv_send_btn).isEnabled());
        Phone.waitFor(() -> activity.findViewById(R.id.imv_send_btn).isEnabled());
        return replay;
    }

    @Test
    public void handwritingInAConversation() throws Exception {
        seedSms("+15550101|inbox|1|20|Draw me something\n");
        start();
        open(0, 1);
        drawAndSend();
        input().setText("A drawing");
        tap(activity.findViewById(R.id.imv_send_btn));
        // Waits for any MMS send, then checks it was stored once and the paint preview is gone.
        Phone.waitFor(() -> smsManager().getLastSentMultimediaMessageParams() != null);
        assertEquals(1, storedMms("+15550101"));
        assertEquals(View.GONE, activity.findViewById(R.id.rl_mms_paint).getVisibility());
        String pdu = lastMmsSent();
        assertTrue(pdu.contains("A drawing"));
        assertTrue(pdu.contains("\u00ff\u00d8\u00ff"));
        // The sent drawing shows as the newest message's attachment once its image has loaded.
        Phone.waitFor(() -> ((ImageView) message(0).findViewById(R.id.imv_attachment)).getDrawable() != null);
    }

    private boolean newMessageHidden() {
        // isShow false on the new-message fragment means its screen has closed.
        return !((NewSMSFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_new_message)).isShow();
    }

    @Test
    public void pictureAndHandwritingFromTheNewMessageScreen() throws Exception {
        takePicture(0xff43a047);
        seedSms("+15550101|inbox|1|20|Hello\n");
        start();
        compose();
        recipients("+15550105");
        attachPicture();
        input().setText("New picture");
        tap(activity.findViewById(R.id.imv_send_btn));
        // storedMms() counts all MMS, one so far; a Y above 0 means the screen has slid away after
        // sending.
        Phone.waitFor(() -> storedMms() == 1 && newMessage().getY() > 0);
        assertTrue(lastMmsSent().contains("New picture"));

        // A drawing left on a cancelled message goes with it.
        compose();
        drawAndSend();
        tap(activity.findViewById(R.id.tv_cancel));
        Phone.waitFor(this::newMessageHidden);
        compose();
        recipients("+15550107");
        // A brown icon shows that the new message starts without the cancelled drawing.
        assertEquals(BROWN, sendIconColor());
        input().setText("Plain");
        tap(activity.findViewById(R.id.imv_send_btn));
        // Plain text goes as a multipart text SMS to the new recipient, and the MMS count stays at
        // one.
        assertEquals("+15550107", smsManager().getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals(1, storedMms());
        Phone.waitFor(this::newMessageHidden);

        compose();
        recipients("+15550106");
        assertNotNull(drawAndSend());
        input().setText("Drawn");
        // Cleared so the wait below sees only this send, not the earlier MMS.
        smsManager().clearLastSentMultimediaMessageParams();
        tap(activity.findViewById(R.id.imv_send_btn));
        Phone.waitFor(() -> smsManager().getLastSentMultimediaMessageParams() != null && newMessage().getY() > 0);
        // The drawing goes as an MMS into the new recipient's thread, with the typed text and
        // image bytes.
        assertEquals(1, storedMms("+15550106"));
        assertTrue(lastMmsSent().contains("Drawn"));
        assertTrue(lastMmsSent().contains("\u00ff\u00d8\u00ff"));
    }
}
