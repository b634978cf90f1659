// Stand-in of the phone's calendar provider (test scope, not app code).
package com.velrelin.cloud.hosts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import org.robolectric.Robolectric;

/**
 * Stand-in of the phone's calendar provider (CalendarContract, authority com.android.calendar), test scope only:
 * the events table in an in-memory SQLite database. As the real provider, an insert needs calendar_id, dtstart
 * and eventTimezone.
 */
public class CalendarStandIn extends ContentProvider {

    private SQLiteDatabase db;

    /** Registers a fresh (empty) calendar in this test's Robolectric environment. */
    public static CalendarStandIn install() {
        return Robolectric.setupContentProvider(CalendarStandIn.class, CalendarContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL,"
                + " title TEXT, eventLocation TEXT, description TEXT, dtstart INTEGER NOT NULL, dtend INTEGER,"
                + " allDay INTEGER NOT NULL DEFAULT 0, eventStatus INTEGER, eventTimezone TEXT NOT NULL)");
        return true;
    }

    /** An event as the phone's calendar app saves one in calendar 1. */
    public long add(String title, String location, long start, long end) {
        ContentValues v = new ContentValues();
        v.put(Events.CALENDAR_ID, 1);
        v.put(Events.TITLE, title);
        v.put(Events.EVENT_LOCATION, location);
        v.put(Events.DTSTART, start);
        v.put(Events.DTEND, end);
        v.put(Events.EVENT_TIMEZONE, "UTC");
        return ContentUris.parseId(insert(Events.CONTENT_URI, v));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("events", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insertOrThrow("events", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("events", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("events", values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
