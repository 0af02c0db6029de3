/*
 * The phone around the app under Robolectric: its stores (SMS/MMS, contacts, pictures) registered
 * as the phone has them, the settings a user makes on first start, incoming messages, and the
 * app's start from its launcher intent.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.provider.Telephony;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowTelephony;

public class Phone {
    public final Application app = RuntimeEnvironment.getApplication();
    public final TelephonyProvider telephony = Robolectric.buildContentProvider(TelephonyProvider.class).create(TelephonyProvider.AUTHORITIES).get();
    public final ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
    public final MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, MediaProvider.AUTHORITY);

    /**
     * The phone's SMS service, which SmsManager asks for the SIM that sends; ShadowSmsManager
     * records the sends.
     */
    public Phone() {
        try {
            Class<?> iSms = Class.forName("com.android.internal.telephony.ISms");
            final Binder binder = new Binder();
            Object service = Proxy.newProxyInstance(iSms.getClassLoader(), new Class<?>[]{iSms}, (proxy, method, args) -> {
                if (method.getName().equals("asBinder")) return binder;
                if (method.getName().equals("getPreferredSmsSubscription")) return 1;
                Class<?> type = method.getReturnType();
                return type == boolean.class ? false : type == int.class ? 0 : type == long.class ? 0L : null;
            });
            binder.attachInterface((IInterface) service, iSms.getName());
            ShadowServiceManager.addBinderService("isms", iSms.asSubclass(IInterface.class), (IInterface) service);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * What a user allows on first start: the permissions asked, and this app as the default SMS
     * app.
     */
    public void allowApp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
    }

    /**
     * Lines "name|number,number|photo file or empty"; a photo's path is taken from the file's
     * folder.
     */
    public void seedContacts(File file) throws IOException {
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            String photo = f.length > 2 && !f[2].isEmpty() ? Uri.fromFile(new File(file.getAbsoluteFile().getParentFile(), f[2])).toString() : null;
            contacts.addContact(f[0], photo, f[1].split(","));
        }
    }

    /**
     * Lines "number,number|box|read|minutes ago|body", box as the SMS store names it (inbox,
     * sent, failed).
     */
    public void seedSms(File file) throws IOException {
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", 5);
            String[] numbers = f[0].split(",");
            ContentValues values = new ContentValues();
            values.put("thread_id", Telephony.Threads.getOrCreateThreadId(app, new HashSet<>(Arrays.asList(numbers))));
            values.put("address", numbers[0]);
            values.put("read", Integer.parseInt(f[2]));
            values.put("date", System.currentTimeMillis() - Long.parseLong(f[3]) * 60000L);
            values.put("body", f[4]);
            app.getContentResolver().insert(Uri.parse("content://sms/" + f[1]), values);
        }
    }

    /**
     * An MMS stored in the conversation of these numbers, with a picture and a text.
     */
    public long addMms(String[] numbers, int box, int read, byte[] png, String text) throws IOException {
        ContentValues values = new ContentValues();
        values.put("thread_id", Telephony.Threads.getOrCreateThreadId(app, new HashSet<>(Arrays.asList(numbers))));
        values.put("date", System.currentTimeMillis() / 1000);
        values.put("msg_box", box);
        values.put("read", read);
        Uri mms = app.getContentResolver().insert(Uri.parse("content://mms"), values);
        ContentValues image = new ContentValues();
        image.put("ct", "image/png");
        Uri part = app.getContentResolver().insert(Uri.parse(mms + "/part"), image);
        try (OutputStream out = app.getContentResolver().openOutputStream(part)) {
            out.write(png);
        }
        ContentValues body = new ContentValues();
        body.put("ct", "text/plain");
        body.put("text", text);
        app.getContentResolver().insert(Uri.parse(mms + "/part"), body);
        return Long.parseLong(mms.getLastPathSegment());
    }

    /**
     * The SMS_DELIVER broadcast the phone sends the default SMS app for an SMS received, its PDU
     * as the network gives it (UCS-2 text, at most 70 characters).
     */
    public void receiveSms(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        String digits = from.replace("+", "");
        pdu.write(digits.length());
        pdu.write(from.startsWith("+") ? 0x91 : 0x81);
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2)
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        pdu.write(0x00);
        pdu.write(0x08);
        pdu.write(new byte[]{0x62, 0x21, 0x71, 0x00, 0x00, 0x00, 0x00}, 0, 7);
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION);
        intent.setPackage(app.getPackageName());
        intent.putExtra("pdus", new Object[]{pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        app.sendBroadcast(intent);
        idle();
    }

    /**
     * The app started as the launcher starts it.
     */
    @SuppressWarnings("unchecked")
    public <A extends Activity> ActivityController<A> start() throws ClassNotFoundException {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<A> activity = (Class<A>) Class.forName(launcher.getComponent().getClassName());
        ActivityController<A> controller = Robolectric.buildActivity(activity, launcher).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main thread until the condition holds, the background work of the app going on
     * meanwhile; fails after 10 s.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
