/*
 * Keeps one SQLite database per logged-in user, named "sh_" + loginId + ".db", behind a singleton
 * for the whole process. initDbHelp must run before any read: it opens the helper for a login id
 * and swaps it when the id changes. getByLoginId returns null while no helper is open. All three
 * public instance methods synchronize on the singleton, so switching users and reading never
 * interleave. The UserInfo column names in onCreate must stay in step with the names read in
 * getByLoginId.
 */
package com.velrelin.cloud.DB;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velrelin.cloud.DB.entity.UserEntity;
import com.velrelin.cloud.log.MyLog;

/**
 * 每个登录用户一个 SQLite 库 (sh_<loginId>.db)
 */
public class DBInterface {

    private static final String TAG = DBInterface.class.getSimpleName();

    private static final int DB_VERSION = 1;
    private static final String TABLE_USER = "UserInfo";

    private static DBInterface dbInterface = new DBInterface();

    public static DBInterface instance() {
        return dbInterface;
    }

    private DBHelper dbHelper;
    /**
     * Holds the id whose database is open, or -1 when none is open; close resets it to -1.
     */
    private long loginUserId = -1;

    /**
     * 打开 loginId 的库; 已打开的是同一用户时不变
     */
    public synchronized void initDbHelp(Context ctx, long loginId) {
        // Repeating the same id keeps the open database. For example, initDbHelp(ctx, 42) twice
        // opens sh_42.db once, while a later call with 43 first closes sh_42.db and then opens
        // sh_43.db.
        if (dbHelper != null && loginUserId == loginId) {
            return;
        }
        close();
        MyLog.d(TAG, "DB init, loginId:" + loginId);
        // The application context is used, so the helper does not keep the calling Activity alive.
        dbHelper = new DBHelper(ctx.getApplicationContext(), "sh_" + loginId + ".db");
        loginUserId = loginId;
    }

    public synchronized void close() {
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
            loginUserId = -1;
        }
    }

    /**
     * 本地保存的用户, 没有返回 null
     */
    public synchronized UserEntity getByLoginId(long loginId) {
        if (dbHelper == null) {
            return null;
        }
        // The loginId argument is matched against the peerId column. peerId is the primary key, so
        // at most one row comes back.
        Cursor c = dbHelper.getReadableDatabase().query(TABLE_USER, null, "peerId = ?",
                new String[]{String.valueOf(loginId)}, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            UserEntity user = new UserEntity();
            // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing, so any
            // change to the table must also rename these reads.
            user.setPeerId(c.getLong(c.getColumnIndexOrThrow("peerId")));
            user.setMainName(c.getString(c.getColumnIndexOrThrow("mainName")));
            user.setRealName(c.getString(c.getColumnIndexOrThrow("realName")));
            user.setPinyinName(c.getString(c.getColumnIndexOrThrow("pinyinName")));
            user.setAvatar(c.getString(c.getColumnIndexOrThrow("avatar")));
            user.setPhone(c.getString(c.getColumnIndexOrThrow("phone")));
            user.setEmail(c.getString(c.getColumnIndexOrThrow("email")));
            user.setGender(c.getInt(c.getColumnIndexOrThrow("gender")));
            user.setStatus(c.getInt(c.getColumnIndexOrThrow("status")));
            user.setDepartmentId(c.getInt(c.getColumnIndexOrThrow("departmentId")));
            user.setRoleId(c.getInt(c.getColumnIndexOrThrow("roleId")));
            user.setInRoomId(c.getLong(c.getColumnIndexOrThrow("inRoomId")));
            user.setCreated(c.getInt(c.getColumnIndexOrThrow("created")));
            user.setUpdated(c.getInt(c.getColumnIndexOrThrow("updated")));
            return user;
        } finally {
            // The cursor is closed on every path, including the early null return when no row
            // matched.
            c.close();
        }
    }

    private static class DBHelper extends SQLiteOpenHelper {

        DBHelper(Context ctx, String name) {
            // Raising DB_VERSION makes existing databases go through onUpgrade the next time they
            // are opened.
            super(ctx, name, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_USER + " (peerId INTEGER PRIMARY KEY, mainName TEXT, realName TEXT,"
                    + " pinyinName TEXT, avatar TEXT, phone TEXT, email TEXT, gender INTEGER, status INTEGER,"
                    + " departmentId INTEGER, roleId INTEGER, inRoomId INTEGER, created INTEGER, updated INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading drops the table and every cached user row, then recreates the table empty.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
            onCreate(db);
        }
    }
}
