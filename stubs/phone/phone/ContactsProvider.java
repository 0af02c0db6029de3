/*
 * Stand-in for the phone's contacts (content://com.android.contacts), on SQLite: a contact has a
 * name, a photo and phone numbers. It answers the phone lookup by number and the phone filter
 * that recipient suggestions use. Registered by the tests and the start, not by the app.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.List;

public class ContactsProvider extends ContentProvider {
    public static final String AUTHORITY = ContactsContract.AUTHORITY;
    private static final String[] COLUMNS = {"_id", "contact_id", "display_name", "photo_uri", "photo_thumb_uri", "lookup",
            "number", "data1", "data2", "data3", "display_name_source", "mimetype"};

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "contacts.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, photo_uri TEXT)");
                db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, number TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * Adds a contact with its numbers; photoUri may be null.
     */
    public long addContact(String name, String photoUri, String... numbers) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        contact.put("photo_uri", photoUri);
        long id = db.insert("contacts", null, contact);
        for (String number : numbers) {
            ContentValues phone = new ContentValues();
            phone.put("contact_id", id);
            phone.put("number", number);
            db.insert("phones", null, phone);
        }
        return id;
    }

    private static String digits(String number) {
        return number.replaceAll("[^0-9]", "");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        MatrixCursor result = new MatrixCursor(projection == null ? COLUMNS : projection);
        String filter = uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment();
        boolean lookup = path.size() == 2 && path.get(0).equals("phone_lookup");
        boolean phoneFilter = path.size() == 4 && path.get(1).equals("phones") && path.get(2).equals("filter");
        if (!lookup && !phoneFilter) return result;
        Cursor c = helper.getReadableDatabase().rawQuery("SELECT phones._id, contacts._id, display_name, photo_uri, number FROM phones JOIN contacts ON contacts._id = phones.contact_id", null);
        while (c.moveToNext()) {
            String number = c.getString(4);
            // Unlike Android's loose number matching, a lookup needs the stored digits to end with
            // all filter digits: filter 5550100 finds +1 555 0100, but +15550100 misses 5550100.
            // The phone filter matches any name substring, not word prefixes.
            boolean matches = lookup
                    ? !digits(filter).isEmpty() && digits(number).endsWith(digits(filter))
                    : c.getString(2).toLowerCase().contains(filter.toLowerCase()) || (!digits(filter).isEmpty() && digits(number).contains(digits(filter)));
            if (!matches) continue;
            MatrixCursor.RowBuilder row = result.newRow();
            // The lookup's _id is the contact's; the phone filter's is the number's data row.
            row.add("_id", lookup ? c.getLong(1) : c.getLong(0));
            row.add("contact_id", c.getLong(1));
            row.add("display_name", c.getString(2));
            row.add("photo_uri", c.getString(3));
            row.add("photo_thumb_uri", c.getString(3));
            row.add("lookup", "lookup-" + c.getLong(1));
            row.add("number", number);
            row.add("data1", number);
            // Every number is reported as mobile, whatever its kind.
            row.add("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            row.add("data3", null);
            row.add("display_name_source", ContactsContract.DisplayNameSources.STRUCTURED_NAME);
            row.add("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        }
        c.close();
        return result;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException(uri.toString());
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException(uri.toString());
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException(uri.toString());
    }
}
