/*
 * Stand-in for the phone's SMS/MMS store (content://sms, content://mms, content://mms-sms), on
 * SQLite. The phone owns it, not the app: the tests and the start register it, the manifest
 * doesn't. Its tables take any column a writer gives; conversations (threads) follow their
 * messages.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

public class TelephonyProvider extends ContentProvider {
    public static final String AUTHORITIES = "sms;mms;mms-sms";
    private static final List<String> SMS_BOXES = Arrays.asList("", "inbox", "sent", "draft", "outbox", "failed", "queued");
    private static final List<String> MMS_BOXES = Arrays.asList("", "inbox", "sent", "drafts", "outbox");

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "telephony.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, date INTEGER, date_sent INTEGER DEFAULT 0, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER, body TEXT, error_code INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER, msg_box INTEGER, read INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, ct TEXT, text TEXT, _data TEXT)");
                db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, address TEXT, type INTEGER)");
                db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER DEFAULT 0, message_count INTEGER DEFAULT 0, recipient_ids TEXT, snippet TEXT, read INTEGER DEFAULT 1, has_attachment INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * The table, and the condition with its arguments, that a URI names.
     */
    private static class Target {
        String table;
        String where;
        List<String> args = new ArrayList<>();
        String column;
        String value;

        Target(String table) {
            this.table = table;
        }

        Target with(String column, String value) {
            this.where = column + "=?";
            this.args.add(value);
            this.column = column;
            this.value = value;
            return this;
        }

        String selection(String selection) {
            if (where == null) return selection;
            return TextUtils.isEmpty(selection) ? where : "(" + selection + ") AND " + where;
        }

        String[] selectionArgs(String[] selectionArgs) {
            List<String> all = new ArrayList<>();
            if (selectionArgs != null) all.addAll(Arrays.asList(selectionArgs));
            all.addAll(args);
            return all.toArray(new String[0]);
        }
    }

    private Target target(Uri uri) {
        List<String> path = uri.getPathSegments();
        String first = path.isEmpty() ? "" : path.get(0);
        switch (uri.getAuthority()) {
            case "sms":
                if (SMS_BOXES.contains(first))
                    return first.isEmpty() ? new Target("sms") : new Target("sms").with("type", String.valueOf(SMS_BOXES.indexOf(first)));
                return new Target("sms").with("_id", first);
            case "mms":
                if (first.equals("part"))
                    return path.size() > 1 ? new Target("part").with("_id", path.get(1)) : new Target("part");
                if (path.size() > 1)
                    return path.get(1).equals("part") ? new Target("part").with("mid", first) : new Target("addr").with("msg_id", first);
                if (MMS_BOXES.contains(first))
                    return first.isEmpty() ? new Target("pdu") : new Target("pdu").with("msg_box", String.valueOf(MMS_BOXES.indexOf(first)));
                return new Target("pdu").with("_id", first);
            default:
                if (first.equals("canonical-addresses")) return new Target("canonical_addresses");
                if (first.equals("canonical-address")) return new Target("canonical_addresses").with("_id", path.get(1));
                return path.size() > 1 ? new Target("threads").with("_id", path.get(1)) : new Target("threads");
        }
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("threadID".equals(uri.getLastPathSegment())) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
            cursor.addRow(new Object[]{threadId(uri.getQueryParameters("recipient"))});
            return cursor;
        }
        Target target = target(uri);
        return helper.getReadableDatabase().query(target.table, projection, target.selection(selection),
                target.selectionArgs(selectionArgs), null, null, sortOrder);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Target target = target(uri);
        values = new ContentValues(values);
        if (target.column != null && !target.column.equals("_id")) values.put(target.column, target.value);
        if (target.table.equals("sms") && !values.containsKey("thread_id") && values.containsKey("address"))
            values.put("thread_id", threadId(Arrays.asList(values.getAsString("address"))));
        // As the phone's store, a message given outside the inbox is read.
        if (target.table.equals("sms") && !"1".equals(values.getAsString("type")) || target.table.equals("pdu") && !"1".equals(values.getAsString("msg_box")))
            values.put("read", 1);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Any key a writer gives becomes a new column of the table here, whereas the phone's own
        // SMS/MMS tables have a fixed set of columns.
        addMissingColumns(db, target.table, values);
        long id = db.insert(target.table, null, values);
        updateThreads(db, false);
        return Uri.parse("content://" + uri.getAuthority() + "/" + (target.table.equals("part") ? "part/" : "") + id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target target = target(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        addMissingColumns(db, target.table, values);
        int count = db.update(target.table, values, target.selection(selection), target.selectionArgs(selectionArgs));
        updateThreads(db, false);
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        Target target = target(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        if (target.table.equals("threads")) {
            // A conversation goes with all its messages.
            String threads = "SELECT _id FROM threads WHERE " + (target.selection(selection) == null ? "1" : target.selection(selection));
            String[] args = target.selectionArgs(selectionArgs);
            db.delete("sms", "thread_id IN (" + threads + ")", args);
            db.delete("part", "mid IN (SELECT _id FROM pdu WHERE thread_id IN (" + threads + "))", args);
            db.delete("pdu", "thread_id IN (" + threads + ")", args);
            count = db.delete("threads", target.selection(selection), args);
        } else {
            count = db.delete(target.table, target.selection(selection), target.selectionArgs(selectionArgs));
        }
        updateThreads(db, true);
        return count;
    }

    private static void addMissingColumns(SQLiteDatabase db, String table, ContentValues values) {
        List<String> columns = new ArrayList<>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (c.moveToNext()) columns.add(c.getString(1).toLowerCase());
        c.close();
        for (String key : values.keySet())
            if (!columns.contains(key.toLowerCase())) db.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + key + "\"");
    }

    /**
     * The conversation of exactly these addresses, made when there is none.
     */
    private long threadId(List<String> addresses) {
        SQLiteDatabase db = helper.getWritableDatabase();
        TreeSet<Long> ids = new TreeSet<>();
        for (String address : addresses) {
            // Addresses match a canonical address here only when the strings are equal, unlike the
            // phone's store, which compares phone numbers loosely, so "+15550100" and "5550100"
            // give different conversations here.
            Cursor c = db.query("canonical_addresses", new String[]{"_id"}, "address=?", new String[]{address}, null, null, null);
            if (c.moveToFirst()) {
                ids.add(c.getLong(0));
            } else {
                ContentValues values = new ContentValues();
                values.put("address", address);
                ids.add(db.insert("canonical_addresses", null, values));
            }
            c.close();
        }
        String recipientIds = TextUtils.join(" ", ids);
        Cursor c = db.query("threads", new String[]{"_id"}, "recipient_ids=?", new String[]{recipientIds}, null, null, null);
        try {
            if (c.moveToFirst()) return c.getLong(0);
        } finally {
            c.close();
        }
        ContentValues values = new ContentValues();
        values.put("recipient_ids", recipientIds);
        values.put("date", System.currentTimeMillis());
        return db.insert("threads", null, values);
    }

    /**
     * Each conversation's date, snippet, count, read and attachment from its latest messages,
     * drafts left out; after a delete, the conversations left empty go.
     */
    private static void updateThreads(SQLiteDatabase db, boolean dropEmpty) {
        Cursor threads = db.query("threads", new String[]{"_id"}, null, null, null, null, null);
        while (threads.moveToNext()) {
            String id = threads.getString(0);
            String[] args = {id};
            long count = count(db, "sms", "thread_id=? AND type!=3", args) + count(db, "pdu", "thread_id=?", args);
            if (count == 0) {
                if (dropEmpty) db.delete("threads", "_id=?", args);
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("message_count", count);
            values.put("read", count(db, "sms", "thread_id=? AND type!=3 AND read=0", args) + count(db, "pdu", "thread_id=? AND read=0", args) > 0 ? 0 : 1);
            values.put("has_attachment", count(db, "pdu", "thread_id=?", args) > 0 ? 1 : 0);
            long smsDate = -1, mmsDate = -1;
            String smsBody = null;
            Cursor sms = db.query("sms", new String[]{"date", "body"}, "thread_id=? AND type!=3", args, null, null, "date DESC", "1");
            if (sms.moveToFirst()) {
                smsDate = sms.getLong(0);
                smsBody = sms.getString(1);
            }
            sms.close();
            Cursor mms = db.rawQuery("SELECT date * 1000, (SELECT text FROM part WHERE mid = pdu._id AND ct = 'text/plain') FROM pdu WHERE thread_id=? ORDER BY date DESC LIMIT 1", args);
            if (mms.moveToFirst()) mmsDate = mms.getLong(0);
            values.put("date", Math.max(smsDate, mmsDate));
            values.put("snippet", smsDate >= mmsDate ? smsBody : mms.getString(1));
            mms.close();
            db.update("threads", values, "_id=?", args);
        }
        threads.close();
    }

    private static long count(SQLiteDatabase db, String table, String where, String[] args) {
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table + " WHERE " + where, args);
        c.moveToFirst();
        long count = c.getLong(0);
        c.close();
        return count;
    }

    /**
     * A part's data, kept in a file of the store.
     */
    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Target target = target(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor c = db.query("part", new String[]{"_data"}, target.selection(null), target.selectionArgs(null), null, null, null);
        String data = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        if (data == null) {
            if (!mode.contains("w")) throw new FileNotFoundException(uri.toString());
            File dir = new File(getContext().getFilesDir(), "parts");
            dir.mkdirs();
            data = new File(dir, uri.getLastPathSegment()).getPath();
            ContentValues values = new ContentValues();
            values.put("_data", data);
            db.update("part", values, target.selection(null), target.selectionArgs(null));
        }
        return ParcelFileDescriptor.open(new File(data), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gives a null type in this stub, unlike the phone's SMS and MMS stores, which
        // answer with MIME types for their message lists and single messages.
        return null;
    }
}
