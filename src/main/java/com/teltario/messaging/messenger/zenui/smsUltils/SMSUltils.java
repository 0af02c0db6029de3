package com.teltario.messaging.messenger.zenui.smsUltils;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Telephony;

import com.teltario.messaging.messenger.zenui.entity.ItemMessageEntity;
import com.teltario.messaging.messenger.zenui.entity.ItemThreadMessage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Reads and writes the phone's SMS/MMS store.
 */
public class SMSUltils {
    private static final Uri SMS = Uri.parse("content://sms");
    private static final Uri MMS = Uri.parse("content://mms");
    private static final Uri CONVERSATIONS = Uri.parse("content://mms-sms/conversations");

    /**
     * Thrown by readConversations, readMessageContent and readAMessageContent when READ_SMS is not
     * granted; the other methods don't check.
     */
    public static class NoPermissionException extends Exception {
    }

    /**
     * Receives one list per readMessageContent call, on the main thread.
     */
    public interface OnReadContentMessageCallback {
        void onReadContentMessageComplete(ArrayList<ItemMessageEntity> data);
    }

    private static void checkPermission(Context context) throws NoPermissionException {
        if (context.checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED)
            throw new NoPermissionException();
    }

    /**
     * Reads at most limit conversations, newest first, skipping the first offset.
     */
    public static ArrayList<ItemThreadMessage> readConversations(Context context, int offset, int limit) throws NoPermissionException {
        checkPermission(context);
        ArrayList<ItemThreadMessage> result = new ArrayList<>();
        // simple=true gives one row per thread with its snippet and space-separated recipient_ids,
        // newest first by date.
        Cursor c = context.getContentResolver().query(CONVERSATIONS.buildUpon().appendQueryParameter("simple", "true").build(),
                new String[]{"_id", "date", "snippet", "read", "has_attachment", "recipient_ids"}, null, null, "date DESC");
        if (c == null) return result;
        // Paging: moveToPosition fails when offset is at or past the row count, giving an empty
        // list; offset 20 with limit 20 returns at most rows 20 to 39.
        if (c.moveToPosition(offset)) {
            do {
                ItemThreadMessage item = new ItemThreadMessage();
                item.threadId = c.getLong(0);
                item.date = c.getLong(1);
                item.body = c.getString(2);
                item.read = c.getInt(3);
                item.hasAttach = c.getInt(4);
                // A null or blank list leaves zero-length arrays; "3 7" gives two recipients, ids
                // 3 and 7, resolved in that order so all four arrays share indexes.
                String ids = c.getString(5) == null ? "" : c.getString(5).trim();
                String[] parts = ids.isEmpty() ? new String[0] : ids.split(" ");
                item.recipient_ids = new long[parts.length];
                item.numbers = new String[parts.length];
                item.names = new String[parts.length];
                item.uriPhotos = new String[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    item.recipient_ids[i] = Long.parseLong(parts[i]);
                    // Runs on the caller's thread, so each recipient costs two more provider
                    // queries.
                    item.numbers[i] = getAddress(context, item.recipient_ids[i]);
                    String[] contact = getContact(context, item.numbers[i]);
                    item.names[i] = contact[0];
                    item.uriPhotos[i] = contact[1];
                }
                result.add(item);
            } while (result.size() < limit && c.moveToNext());
        }
        c.close();
        return result;
    }

    /**
     * Gives an empty string when no canonical address matches, which getContact then answers
     * without a query.
     */
    private static String getAddress(Context context, long recipientId) {
        Cursor c = context.getContentResolver().query(Uri.parse("content://mms-sms/canonical-addresses"),
                new String[]{"address"}, "_id=?", new String[]{String.valueOf(recipientId)}, null);
        String address = "";
        if (c != null) {
            if (c.moveToFirst()) address = c.getString(0);
            c.close();
        }
        return address;
    }

    /**
     * The contact's name and photo URI for a number, each "" when there is none.
     */
    private static String[] getContact(Context context, String number) {
        String[] contact = {"", ""};
        if (number.isEmpty()) return contact;
        // PhoneLookup's filter URI matches the number against contacts' phone numbers; only the
        // first match is used.
        Cursor c = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_URI}, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                // Null columns become "" so callers never see null.
                contact[0] = c.getString(0) == null ? "" : c.getString(0);
                contact[1] = c.getString(1) == null ? "" : c.getString(1);
            }
            c.close();
        }
        return contact;
    }

    /**
     * Deletes the conversations with all their messages, or every conversation when deleteAll.
     */
    public static void startDelete(Context context, boolean deleteAll, ArrayList<Long> threadIds) {
        if (deleteAll) {
            // The bare conversations URI with no selection removes every thread; threadIds is not
            // read in this case.
            context.getContentResolver().delete(CONVERSATIONS, null, null);
            return;
        }
        // Each thread's id appended to the conversations URI deletes that thread with its
        // messages.
        for (long threadId : threadIds)
            context.getContentResolver().delete(ContentUris.withAppendedId(CONVERSATIONS, threadId), null, null);
    }

    /**
     * Calls back on the main thread with the thread's SMS and MMS, drafts left out, newest first,
     * or oldest first for an update, whose rows the caller puts one by one at the bottom.
     * The same full read serves the first load and the updates; callers drop the ids they hold.
     */
    public static void readMessageContent(final Context context, final long threadId, final boolean isUpdate,
                                          final OnReadContentMessageCallback callback) throws NoPermissionException {
        checkPermission(context);
        // The background thread keeps only the application context, not the caller's context.
        final Context appContext = context.getApplicationContext();
        // Created on the caller's thread but bound to the main looper, so the callback runs on the
        // UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<ItemMessageEntity> data = new ArrayList<>();
                // A null projection returns every column, which readSms looks up by name;
                // type!=DRAFT keeps the draft that saveDraft stores out of the list.
                Cursor c = appContext.getContentResolver().query(SMS, null, "thread_id=? AND type!=?",
                        new String[]{String.valueOf(threadId), String.valueOf(ItemMessageEntity.DRAFT)}, null);
                if (c != null) {
                    while (c.moveToNext()) data.add(readSms(c));
                    c.close();
                }
                // MMS are appended after all SMS, and the single sort below interleaves them by
                // date.
                data.addAll(readMms(appContext, threadId));
                Collections.sort(data, new Comparator<ItemMessageEntity>() {
                    @Override
                    public int compare(ItemMessageEntity a, ItemMessageEntity b) {
                        // E.g. dates 100, 300, 200 come out 300, 200, 100 for a first load and
                        // 100, 200, 300 for an update.
                        return isUpdate ? Long.compare(a.date, b.date) : Long.compare(b.date, a.date);
                    }
                });
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The list is handed over whole; the worker thread does not touch it after
                        // posting.
                        callback.onReadContentMessageComplete(data);
                    }
                });
            }
        }).start();
    }

    /**
     * Columns are looked up by name, so the cursor must carry _id, thread_id, date, read, type and
     * body.
     */
    private static ItemMessageEntity readSms(Cursor c) {
        ItemMessageEntity item = new ItemMessageEntity();
        item.id = c.getLong(c.getColumnIndex("_id"));
        item.threadId = c.getLong(c.getColumnIndex("thread_id"));
        item.date = c.getLong(c.getColumnIndex("date"));
        item.read = c.getInt(c.getColumnIndex("read"));
        item.type = c.getInt(c.getColumnIndex("type"));
        item.body = c.getString(c.getColumnIndex("body"));
        item.typeMMS = ItemMessageEntity.IS_SMS;
        return item;
    }

    /**
     * MMS are marked read here, as they are read: their ids are not SMS ids, so markMessageRead
     * can't reach them.
     */
    private static ArrayList<ItemMessageEntity> readMms(Context context, long threadId) {
        ArrayList<ItemMessageEntity> result = new ArrayList<>();
        Cursor c = context.getContentResolver().query(MMS, new String[]{"_id", "date", "msg_box"}, "thread_id=?",
                new String[]{String.valueOf(threadId)}, null);
        if (c == null) return result;
        while (c.moveToNext()) {
            ItemMessageEntity item = new ItemMessageEntity();
            item.id = c.getLong(0);
            item.threadId = threadId;
            // MMS dates are in seconds and SMS dates in milliseconds; multiplying puts both on one
            // scale for the sort, e.g. 1,000 s becomes 1,000,000 ms.
            item.date = c.getLong(1) * 1000L;
            item.type = c.getInt(2);
            // Set to 1 because the row is marked read a few lines below.
            item.read = 1;
            item.body = "";
            Cursor part = context.getContentResolver().query(Uri.parse("content://mms/part"), new String[]{"_id", "ct", "text"},
                    "mid=?", new String[]{String.valueOf(item.id)}, null);
            if (part != null) {
                while (part.moveToNext()) {
                    String type = part.getString(1);
                    if ("text/plain".equals(type)) {
                        // Text parts are joined in the order the provider returns them.
                        item.body += part.getString(2);
                    } else if (type != null && (type.startsWith("image/") || type.startsWith("audio/"))) {
                        // Only image and audio parts set the media type and bytes; with several,
                        // the last one wins, and other content types are skipped.
                        item.typeMMS = type.startsWith("image/") ? ItemMessageEntity.IS_MMS_IMG : ItemMessageEntity.IS_MMS_AUDIO;
                        item.dataMMS = readBytes(context, Uri.parse("content://mms/part/" + part.getLong(0)));
                    }
                }
                part.close();
            }
            ContentValues values = new ContentValues();
            values.put("read", 1);
            // One update per MMS, done even when it was already read.
            context.getContentResolver().update(ContentUris.withAppendedId(MMS, item.id), values, null, null);
            result.add(item);
        }
        c.close();
        return result;
    }

    /**
     * Reads the whole part into memory; any failure, including a null stream, gives null.
     */
    private static byte[] readBytes(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Works on SMS ids only; MMS are marked read inside readMms.
     */
    public static void markMessageRead(Context context, long messageId) {
        ContentValues values = new ContentValues();
        values.put("read", 1);
        context.getContentResolver().update(ContentUris.withAppendedId(SMS, messageId), values, null, null);
    }

    /**
     * Null when the id has no SMS row.
     */
    public static ItemMessageEntity readAMessageContent(Context context, long messageId) throws NoPermissionException {
        checkPermission(context);
        Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(SMS, messageId), null, null, null, null);
        ItemMessageEntity item = null;
        if (c != null) {
            if (c.moveToFirst()) item = readSms(c);
            c.close();
        }
        return item;
    }

    /**
     * The thread's draft text, or "" when it has none.
     */
    public static String getDraft(Context context, long threadId) {
        // Newest first, so with several drafts the latest body is returned.
        Cursor c = context.getContentResolver().query(SMS, new String[]{"body"}, "thread_id=? AND type=?",
                new String[]{String.valueOf(threadId), String.valueOf(ItemMessageEntity.DRAFT)}, "date DESC");
        String draft = "";
        if (c != null) {
            if (c.moveToFirst() && c.getString(0) != null) draft = c.getString(0);
            c.close();
        }
        return draft;
    }

    /**
     * Replaces the thread's draft with text; an empty text only removes it.
     */
    public static void saveDraft(Context context, String text, long threadId, long[] recipientIds) {
        // Deleting first leaves the thread with only the draft inserted below.
        context.getContentResolver().delete(SMS, "thread_id=? AND type=?",
                new String[]{String.valueOf(threadId), String.valueOf(ItemMessageEntity.DRAFT)});
        if (!text.isEmpty()) {
            ContentValues values = new ContentValues();
            values.put("thread_id", threadId);
            values.put("body", text);
            values.put("date", System.currentTimeMillis());
            // Marked read so the draft doesn't count as unread.
            values.put("read", 1);
            values.put("type", ItemMessageEntity.DRAFT);
            context.getContentResolver().insert(SMS, values);
        }
    }

    public static boolean isDefaultSmsApp(Context context) {
        // True only when the system's default SMS package is this app's own package.
        return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
    }

    public static void askForDefaultSmsApp(Activity activity, int requestCode) {
        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, activity.getPackageName());
        // The system asks the user; the answer reaches the activity's onActivityResult with
        // requestCode.
        activity.startActivityForResult(intent, requestCode);
    }
}
