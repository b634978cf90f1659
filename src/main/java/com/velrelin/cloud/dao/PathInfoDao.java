/*
 * Keeps a list of recently used paths per device in the path_info table, each row with a name,
 * path, modification date and file size. saveInfo removes any existing row for the same deviceId
 * and path before inserting, so a path saved again ends up in a fresh row instead of a second one.
 * getInfosByDevice reads back at most 15 rows for a device in descending id order. The delete
 * methods remove one path or all of a device's paths. Methods are synchronized on the instance,
 * and the nested isHasInfo and delete calls made by saveInfo reenter that same lock.
 */
package com.velrelin.cloud.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.model.PathInfo;
import com.velrelin.cloud.sqlite.DBHelper;

import java.util.ArrayList;

/**
 * 路径 最近使用 DAO 类
 */
public class PathInfoDao {

    private static final String TAG_LOG = "PathInfoDao";

    private DBHelper dbHelper;

    public PathInfoDao(Context context) {
        this.dbHelper = new DBHelper(context);
        MyLog.i(TAG_LOG, "DBHelper = " + dbHelper);
    }

    /**
     * 保存路径记录（已存在则先删除）
     *
     * @param pathInfo
     */
    public synchronized void saveInfo(PathInfo pathInfo) {

        MyLog.i(TAG_LOG, "=== saveInfo === " + pathInfo);

        try {
            // isHasInfo returns false for a null deviceId, so in that case the delete step is
            // skipped and the insert still runs.
            if (isHasInfo(pathInfo.deviceId,pathInfo.path)) {
                delete(pathInfo.deviceId,pathInfo.path);
            }
            // Requested after the delete step, which closes the database it used, so the helper is
            // asked for a handle again here.
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL("insert into path_info(deviceId, name, path, modifiedDate, fileSize) values (?, ?, ?, ?, ?)",
                    new Object[]{pathInfo.deviceId,pathInfo.name, pathInfo.path, pathInfo.modifiedDate, pathInfo.fileSize });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 获取历史
     *
     * @param deviceId
     */
    public synchronized ArrayList<PathInfo> getInfosByDevice(String deviceId){

        ArrayList<PathInfo> dataList = new ArrayList<>();

        // A null deviceId returns the empty list without touching the database.
        if (deviceId == null)
            return dataList;

        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Newest rows by id come first and at most 15 are read: with 20 rows for a device, the
            // ones with the 15 highest ids are returned, highest first.
            cursor = db.rawQuery("select * from path_info where deviceId=? order by id desc limit 0,15", new String[]{deviceId});

            while (cursor.moveToNext()) {
                // Because the query selects every column, values are looked up by column name;
                // deviceId is taken from the argument, not from the row.
                PathInfo pathInfo = new PathInfo(deviceId, cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("path")), cursor.getLong(cursor.getColumnIndex("modifiedDate")), cursor.getLong(cursor.getColumnIndex("fileSize")));
                dataList.add(pathInfo);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return dataList;
    }

    /**
     * Removes the whole history of one device; a null deviceId does nothing.
     */
    public synchronized void delete(String deviceId){
        if (deviceId == null)
            return;

        MyLog.i(TAG_LOG, "=== delete all by deviceId >> " + deviceId);
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            db.delete("path_info","deviceId=?", new String[]{deviceId});
            // The database obtained here is closed once the delete has run.
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 是否存在该记录
     */
    public synchronized boolean isHasInfo(String deviceId, String path) {

        int count = 0;

        if (deviceId == null)
            return false;

        Cursor cursor = null;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Only deviceId is null-checked; path is bound as given.
            cursor = db.rawQuery("select count(*) from path_info where deviceId=? and path=?", new String[]{deviceId, path});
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
     * 删除该记录
     *
     * @param deviceId
     */
    public synchronized void delete(String deviceId, String path) {

        if (deviceId == null)
            return;

        MyLog.i(TAG_LOG, "=== delete " + path);

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            db.delete("path_info","deviceId=? and path=?", new String[]{deviceId,path});
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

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
