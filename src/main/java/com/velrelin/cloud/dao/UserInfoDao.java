/*
 * Stores username and password pairs in the user_info table and answers two lookups: whether a
 * username is present, and whether a username and password match a stored row. saveInfo reports
 * its outcome, returning false when the insert throws. Each method is synchronized on the instance
 * and uses the DBHelper made in the constructor. The lookups treat a null username or any query
 * error as no match.
 */
package com.velrelin.cloud.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.model.UserInfo;
import com.velrelin.cloud.sqlite.DBHelper;

/**
 * 用户信息 DAO 类
 */
public class UserInfoDao {
    private static final String TAG_LOG = "UserInfoDao";

    private DBHelper dbHelper;

    public UserInfoDao(Context context) {
        this.dbHelper = new DBHelper(context);
        MyLog.i(TAG_LOG, "DBHelper = " + dbHelper);
    }

    /**
     * 保存用户数据
     *
     * @param userInfo
     */
    public synchronized boolean saveInfo(UserInfo userInfo) {

        MyLog.i(TAG_LOG, "=== saveInfo === " + userInfo);

        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Does not check for an existing username; checkUsername can be called first to avoid
            // a second row for the same name.
            db.execSQL("insert into user_info(username, password) values (?, ?)",
                    new Object[]{userInfo.username, userInfo.password});
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * 该用户已经注册过？
     *
     * @param username
     */
    public synchronized boolean checkUsername(String username) {
        // A null username returns false without querying.
        if (username == null)
            return false;
        int count = 0;

        Cursor cursor = null;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery("select count(*) from user_info where username=?", new String[]{username});
            cursor.moveToFirst();
            count = cursor.getInt(0);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return count > 0;
    }

    /**
     * 是否存在符合的用户信息
     * @param username
     * @param password
     */
    public synchronized boolean isHasInfo(String username, String password){
        if (username == null)
            return false;
        int count = 0;

        Cursor cursor = null;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Both values must equal a stored row: with a row ("a", "p"), the pair ("a", "p")
            // counts 1 and gives true, while ("a", "x") counts 0 and gives false.
            cursor = db.rawQuery("select count(*) from user_info where username=? and password=?", new String[]{username, password});
            cursor.moveToFirst();
            count = cursor.getInt(0);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed in finally, so the cursor is released even when reading the count throws.
            if (cursor != null)
                cursor.close();
        }

        return count > 0;
    }


    /**
     * 关闭数据库
     */
    public synchronized void closeDb() {
        try {
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
