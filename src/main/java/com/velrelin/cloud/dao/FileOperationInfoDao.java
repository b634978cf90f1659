/*
 * Keeps resumable-transfer progress in the file_operation_info table, where queries find rows by
 * their source and target strings and each row holds start and end positions and the completed
 * size. A transfer can be checked with isHasInfos, recorded with saveInfo, advanced with update,
 * read back with getInfo or getInfos, and removed with delete, with closeDb releasing the helper
 * at the end. Every method is synchronized on the instance, so calls through one DAO run one at a
 * time. Database exceptions are caught and printed, so a failure shows up as false, null, an empty
 * list or no change.
 */
package com.velrelin.cloud.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.model.FileOperationInfo;
import com.velrelin.cloud.sqlite.DBHelper;

import java.util.ArrayList;

/**
 * 断点续传 DAO类
 */
public class FileOperationInfoDao {
    private static final String TAG_LOG = "FileOperationInfoDao";
    /**
     * Created once in the constructor and asked for a database handle inside each method; closeDb
     * closes it.
     */
    private DBHelper dbHelper;


    public FileOperationInfoDao(Context context) {
        this.dbHelper = new DBHelper(context);
        MyLog.i(TAG_LOG, "DBHelper = " + dbHelper);
    }

    /**
     * 是否有记录
     */
    public synchronized boolean isHasInfos(){
        int count = 0;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // count(*) always yields exactly one row, so moveToFirst followed by getInt(0) reads
            // the total; if the query throws, count stays 0 and the method reports no records.
            cursor = db.rawQuery("select count(*) from file_operation_info",new String[]{});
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

    public synchronized boolean isHasInfos(String source,String target){

        int count = 0;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Counts only rows for this source/target pair, for example 1 when one transfer was
            // saved for it, which gives true.
            Cursor cursor = db.rawQuery("select count(*) from file_operation_info where source=? and target=?",new String[]{source,target});
            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return count > 0;
    }

    /**
     * 保存信息
     * @param fileOperationInfo
     */
    public synchronized void saveInfo(FileOperationInfo fileOperationInfo){
        MyLog.i(TAG_LOG, "=== saveInfo === " + fileOperationInfo);
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Inserts without looking for an existing row for the same pair, so callers that want
            // one row per pair can check isHasInfos first; values are bound in column order start,
            // end, completed, source, target.
            db.execSQL("insert into file_operation_info(start_pos, end_pos, compelete_size, source, target) values (?, ?, ?, ?, ?)",
                    new Object[] { fileOperationInfo.getStartPos(), fileOperationInfo.getEndPos(),
                            fileOperationInfo.getCompeleteSize() , fileOperationInfo.getSource(), fileOperationInfo.getTarget()});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public synchronized ArrayList<FileOperationInfo> getInfos(){
        ArrayList<FileOperationInfo> dataList = new ArrayList<FileOperationInfo>();
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Column order here matches the FileOperationInfo constructor arguments, so the
            // indexes 0 to 4 map straight onto them.
            Cursor cursor = db.rawQuery("select start_pos, end_pos, compelete_size, source, target from file_operation_info", new String[]{});
            while (cursor.moveToNext()){
                dataList.add(new FileOperationInfo(cursor.getLong(0), cursor.getLong(1), cursor.getLong(2), cursor.getString(3), cursor.getString(4)));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataList;
    }

    public synchronized FileOperationInfo getInfo(String source,String target){
        FileOperationInfo info = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("select start_pos, end_pos, compelete_size, source, target from file_operation_info where source=? and target=?",
                    new String[]{source,target});
            // Only the first matching row is read; the result stays null when no row matches or
            // the query fails.
            if (cursor.moveToNext()){
                info = new FileOperationInfo(cursor.getLong(0), cursor.getLong(1), cursor.getLong(2), cursor.getString(3), cursor.getString(4));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * 更新记录
     */
    public synchronized void update(long compelete_size,String source,String target) {

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Changes only compelete_size, for every row with this source and target, leaving the
            // saved start and end positions as they were.
            db.execSQL("update file_operation_info set compelete_size=? where source=? and target=?",
                    new Object[]{compelete_size,source,target});
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * 删除记录
     */
    public synchronized void delete(String source,String target) {

        MyLog.i(TAG_LOG, "=== delete " + source + " || " + target);

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Removes every row for the pair, not just one.
            db.delete("file_operation_info","source=? and target=?", new String[]{source,target});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public synchronized void delete(ArrayList<FileOperationInfo> infos){
        MyLog.i(TAG_LOG, "=== delete " + infos);

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Each entry deletes by its own source and target, so all rows for that pair go; an
            // exception ends the loop and leaves the remaining entries in place.
            for (FileOperationInfo info: infos){
                db.delete("file_operation_info","source=? and target=?", new String[]{info.getSource(),info.getTarget()});
            }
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
