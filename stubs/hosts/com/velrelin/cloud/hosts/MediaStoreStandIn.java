// Stand-in of Android's media store provider (test scope, not app code).
package com.velrelin.cloud.hosts;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in of Android's media store (the "media" ContentProvider and its scanner), test scope only.
 * Rows live in an in-memory SQLite table "files" with the MediaStore columns the app reads; the URIs
 * content://media/external/{images,audio,video}/media[/id] see the rows of their media_type,
 * content://media/external/file[/id] sees all. Queries take the caller's projection, selection
 * (LIKE, ==, =?) and arguments as they are. A file is added by scan(File), by insert (as a
 * camera or a restore does) or by an ACTION_MEDIA_SCANNER_SCAN_FILE broadcast for a file:// URI.
 */
public class MediaStoreStandIn extends ContentProvider {

    private SQLiteDatabase db;

    /** Registers a fresh (empty) store for authority "media" in this test's Robolectric environment. */
    public static MediaStoreStandIn install() {
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " _size INTEGER, date_added INTEGER, date_modified INTEGER, datetaken INTEGER, title TEXT,"
                + " mime_type TEXT, media_type INTEGER, bucket_id TEXT, bucket_display_name TEXT)");
        getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                scan(new File(intent.getData().getPath()));
            }
        }, scanFilter());
        return true;
    }

    private static IntentFilter scanFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addDataScheme("file");
        return filter;
    }

    /** Adds (or refreshes) the row of a file on the phone's storage, as the media scanner does. */
    public Uri scan(File file) {
        db.delete("files", "_data=?", new String[]{file.getAbsolutePath()});
        if (!file.isFile()) {
            return null;
        }
        return insert(MediaStore.Files.getContentUri("external"), fill(new ContentValues(), file));
    }

    private static ContentValues fill(ContentValues v, File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        putIfAbsent(v, MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        putIfAbsent(v, MediaStore.MediaColumns.DISPLAY_NAME, name);
        putIfAbsent(v, MediaStore.MediaColumns.TITLE, dot < 0 ? name : name.substring(0, dot));
        putIfAbsent(v, MediaStore.MediaColumns.MIME_TYPE, mime);
        putIfAbsent(v, MediaStore.MediaColumns.SIZE, file.length());
        putIfAbsent(v, MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        putIfAbsent(v, MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        putIfAbsent(v, MediaStore.Images.ImageColumns.DATE_TAKEN, file.lastModified());
        putIfAbsent(v, MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType(mime));
        File parent = file.getParentFile();
        putIfAbsent(v, MediaStore.Images.ImageColumns.BUCKET_ID, String.valueOf(parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode()));
        putIfAbsent(v, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, parent.getName());
        return v;
    }

    private static void putIfAbsent(ContentValues v, String key, Object value) {
        if (!v.containsKey(key) && value != null) {
            if (value instanceof Long) {
                v.put(key, (Long) value);
            } else if (value instanceof Integer) {
                v.put(key, (Integer) value);
            } else {
                v.put(key, value.toString());
            }
        }
    }

    private static int mediaType(String mime) {
        if (mime == null) {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        }
        if (mime.startsWith("image/")) {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        }
        if (mime.startsWith("audio/")) {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
        }
        return mime.startsWith("video/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                : MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
    }

    /** media_type the URI stands for, or -1 for the files table (all rows). */
    private static int typeOf(Uri uri) {
        List<String> seg = uri.getPathSegments();
        String kind = seg.size() > 1 ? seg.get(1) : "file";
        switch (kind) {
            case "images":
                return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
            case "audio":
                return MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
            case "video":
                return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
            default:
                return -1;
        }
    }

    /** The caller's selection narrowed to the URI's media type and id. */
    private static String where(Uri uri, String selection) {
        StringBuilder sb = new StringBuilder("1");
        int type = typeOf(uri);
        if (type >= 0) {
            sb.append(" AND media_type=").append(type);
        }
        List<String> seg = uri.getPathSegments();
        String last = seg.isEmpty() ? "" : seg.get(seg.size() - 1);
        if (last.matches("\\d+")) {
            sb.append(" AND _id=").append(last);
        }
        if (selection != null && !selection.isEmpty()) {
            sb.append(" AND (").append(selection).append(")");
        }
        return sb.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("files", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        int type = typeOf(uri);
        if (type >= 0 && !v.containsKey(MediaStore.Files.FileColumns.MEDIA_TYPE)) {
            v.put(MediaStore.Files.FileColumns.MEDIA_TYPE, type);
        }
        if (v.getAsString(MediaStore.MediaColumns.DATA) != null) {
            fill(v, new File(v.getAsString(MediaStore.MediaColumns.DATA)));
        }
        long id = db.insert("files", null, v);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("files", where(uri, selection), selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("files", values, where(uri, selection), selectionArgs);
    }

    /** The row's mime_type, as the phone's store answers a gallery pick. */
    @Override
    public String getType(Uri uri) {
        try (Cursor c = query(uri, new String[]{MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The row's file (_data), read-only. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }
}
