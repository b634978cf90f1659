// Stand-in of the phone's contacts provider (test scope, not app code).
package com.velrelin.cloud.hosts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;

/**
 * Stand-in of the phone's contacts provider (ContactsContract, authority com.android.contacts), test scope only.
 * Raw contacts and their data rows (name, phones, e-mails) live in an in-memory SQLite database; each raw contact
 * is a contact of its own (contact _id = raw contact _id). URIs: raw_contacts, data, data/phones, data/emails
 * (data rows with their contact_id) and contacts (_id, display_name, has_phone_number).
 */
public class ContactsStandIn extends ContentProvider {

    private SQLiteDatabase db;

    /** Registers a fresh (empty) address book in this test's Robolectric environment. */
    public static ContactsStandIn install() {
        return Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_type TEXT, account_name TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                + " mimetype TEXT NOT NULL, data1 TEXT, data2 TEXT, data3 TEXT)");
        db.execSQL("CREATE VIEW data_view AS SELECT d.*, r.contact_id AS contact_id FROM data d"
                + " JOIN raw_contacts r ON d.raw_contact_id = r._id");
        db.execSQL("CREATE VIEW phones AS SELECT * FROM data_view WHERE mimetype='" + Phone.CONTENT_ITEM_TYPE + "'");
        db.execSQL("CREATE VIEW emails AS SELECT * FROM data_view WHERE mimetype='" + Email.CONTENT_ITEM_TYPE + "'");
        db.execSQL("CREATE VIEW contacts AS SELECT r.contact_id AS _id,"
                + " (SELECT data1 FROM data_view v WHERE v.contact_id = r.contact_id AND v.mimetype='"
                + StructuredName.CONTENT_ITEM_TYPE + "') AS display_name,"
                + " EXISTS (SELECT 1 FROM phones p WHERE p.contact_id = r.contact_id) AS has_phone_number"
                + " FROM raw_contacts r GROUP BY r.contact_id");
        return true;
    }

    /** A contact as the phone's Contacts app saves one: a raw contact with a name, a mobile phone and an e-mail. */
    public long add(String name, String mobile, String email) {
        long id = ContentUris.parseId(insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        insertData(id, StructuredName.CONTENT_ITEM_TYPE, name, null);
        insertData(id, Phone.CONTENT_ITEM_TYPE, mobile, Phone.TYPE_MOBILE);
        insertData(id, Email.CONTENT_ITEM_TYPE, email, Email.TYPE_HOME);
        return id;
    }

    private void insertData(long rawContactId, String mimetype, String data1, Integer data2) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        v.put(ContactsContract.Data.MIMETYPE, mimetype);
        v.put("data1", data1);
        v.put("data2", data2);
        insert(ContactsContract.Data.CONTENT_URI, v);
    }

    /** "contacts", "raw_contacts", "data", "phones" or "emails". */
    private static String table(Uri uri) {
        return uri.getPath().substring(1).replace("data/", "");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insertOrThrow(table(uri), "_id", values);
        if ("raw_contacts".equals(table(uri))) {
            db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[]{id});
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
