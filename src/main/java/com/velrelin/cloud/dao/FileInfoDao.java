/*
 * Keeps a cached listing of remote files in the SQLite table file_info and reads it back. Each row
 * belongs to a sign string and is filed under either a normalized parent folder path or a
 * FileCategory. Inserts are batched in one transaction and skip recycle-bin entries and nameless
 * files; queries rebuild FileInfo objects from rows; deletes work by sign, folder, category or
 * single entry. Every parent path goes through makePath, so writes and lookups use the same key.
 * Database exceptions inside each method's try block are caught and printed, so callers get an
 * empty list, false or no change rather than an exception.
 */
package com.velrelin.cloud.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.velrelin.cloud.activity.FileCategoryHelper.FileCategory;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.model.FileInfo;
import com.velrelin.cloud.sqlite.DBHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Every public method is synchronized on this instance, so calls through one FileInfoDao never
 * overlap. Each instance builds its own DBHelper, so the lock does not order calls made through a
 * different FileInfoDao.
 */
public class FileInfoDao  {

    private static final String TAG = FileInfoDao.class.getSimpleName();
    static final String SMB_PREFIX = "smb://";// scheme stripped from stored parent paths
    private DBHelper dbHelper;

    public FileInfoDao(Context context) {
        this.dbHelper = new DBHelper(context);
        MyLog.d(TAG,"DBHelper = "+this.dbHelper);
    }

    private String makePath(String path) {
        String str = path;
        if (str.startsWith(SMB_PREFIX)) {
            str = str.replaceFirst(SMB_PREFIX, "");
        }
        path = str;
        if (!str.endsWith(File.separator)) {
            path = str + File.separator;
        }
        return path;
    }

    /**
     * Wraps the single entry in a one-element list so it goes through the same filtering and
     * transaction as a batch insert.
     */
    public synchronized void addInfo(String sign, FileCategory fileCategory, FileInfo info) {
        ArrayList<FileInfo> lFileInfo = new ArrayList<FileInfo>();
        lFileInfo.add(info);
        MyLog.d(TAG, "addInfo = " + info.fileName);
        addInfos(sign, fileCategory, lFileInfo);
    }

    /**
     * Single-entry form of the folder insert. The parentPath argument, not info.parentPath, is
     * what gets stored; info.parentPath is only logged.
     */
    public synchronized void addInfo(String sign, String parentPath, FileInfo info) {
        ArrayList<FileInfo> lFileInfo = new ArrayList<FileInfo>();
        lFileInfo.add(info);
        MyLog.d(TAG, "addInfo = " + info.fileName + " parentPath: " + info.parentPath);
        addInfos(sign, parentPath, lFileInfo);
    }

    /**
     * Inserts category rows, which set the category column but leave parentPath, canRead and
     * canWrite unbound. A null sign or category, or an empty list, returns without touching the
     * database. The list itself must be non-null, because isEmpty is called before any try block.
     */
    public synchronized void addInfos(String sign, FileCategory category,List<FileInfo> lFileInfo) {
        MyLog.d(TAG, "addInfos category = " + category);
        if (sign == null || category == null || lFileInfo.isEmpty()) {
            return;
        }

        int size;
        int k;
        SQLiteStatement statement = null;
        try {
            // The whole batch is one transaction: if any insert throws, setTransactionSuccessful
            // is never reached, endTransaction rolls back every row of this call, and the
            // exception is only logged.
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            database.beginTransaction();
            try {
                // The statement is compiled once and reused for every entry. That only works
                // because clearBindings resets the parameters after each execute.
                statement =database.compileStatement("INSERT INTO file_info (sign, fileName, filePath, category, fileSize, isDir, modifiedDate) VALUES (?, ?, ?, ?, ?, ?, ?)");
                size = lFileInfo.size();
                k = 0;

                while (k < size) {
                    FileInfo fileInfo = lFileInfo.get(k);
                    // Null elements are skipped silently. The recycle-bin and empty-name cases are
                    // logged and skipped, and the loop goes on with the next element.
                    if (fileInfo != null) {
                        // entries of the Windows recycle bin are not stored
                        if (!TextUtils.isEmpty(fileInfo.filePath) && fileInfo.filePath.contains("$RECYCLE.BIN")) {
                            MyLog.e(TAG, "fileInfo.filePath == " + fileInfo.filePath);
                        } else if (TextUtils.isEmpty(fileInfo.fileName)) {
                            MyLog.e(TAG, "fileInfo.fileName == " + fileInfo.fileName);
                        }else{
                            statement.bindString(1, sign);
                            statement.bindString(2, fileInfo.fileName);
                            // A null filePath gets past the recycle-bin check but makes bindString
                            // throw here, which aborts and rolls back the whole batch.
                            statement.bindString(3, fileInfo.filePath);
                            statement.bindString(4, category.toString());
                            statement.bindLong(5, fileInfo.fileSize);
                            // isDir is stored as 1.0 or 0.0. The readers rebuild it with
                            // getInt(...) == 1.
                            statement.bindDouble(6, fileInfo.isDir ? 1.0D : 0.0D);
                            statement.bindLong(7, fileInfo.modifiedDate);
                            statement.execute();
                            statement.clearBindings();

                        }
                    }
                    k += 1;
                }

                database.setTransactionSuccessful();
            } finally {
                // The statement is closed before endTransaction, whether the loop finished or
                // threw.
                if (statement != null) {
                    statement.close();
                }
                database.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.e(TAG, "addInfos == " + e.getMessage());
            return;
        }

    }

    /**
     * Inserts folder rows: the normalized parentPath is written into each row together with read
     * and write flags, while category stays unbound. The same null and empty checks, filters and
     * rollback-on-failure as the category insert apply.
     */
    public synchronized void addInfos(String sign, String parentPath, ArrayList<FileInfo> fileList) {
        MyLog.d(TAG, "addInfos parentPath : " + parentPath);
        if (sign == null || parentPath == null || fileList.isEmpty()) {
            return;
        }

        // The path is normalized once before the loop, so every row of the batch stores the same
        // key that getInfos, isHasInfo and delete look up.
        parentPath = makePath(parentPath);
        int i = 0;
        SQLiteStatement statement = null;

        try {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            database.beginTransaction();
            try {
                statement = database.compileStatement("INSERT INTO file_info (sign, fileName, filePath, parentPath, fileSize, isDir, modifiedDate, canRead, canWrite) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
                int size = fileList.size();

                while (i < size) {
                    FileInfo fileInfo = fileList.get(i);
                    if (fileInfo != null) {
                        // entries of the Windows recycle bin are not stored
                        if (!TextUtils.isEmpty(fileInfo.filePath) && fileInfo.filePath.contains("$RECYCLE.BIN")) {
                            MyLog.e(TAG, "fileInfo.filePath => " + fileInfo.filePath);
                        } else if (TextUtils.isEmpty(fileInfo.fileName)) {
                            MyLog.e(TAG, "fileInfo.fileName => " + fileInfo.fileName);
                        } else {
                            statement.bindString(1, sign);
                            statement.bindString(2, fileInfo.fileName);
                            statement.bindString(3, fileInfo.filePath);
                            statement.bindString(4, parentPath);
                            statement.bindLong(5, fileInfo.fileSize);
                            // off holds the zero value; flag is reused for the three boolean
                            // columns, each bound as 1.0 or 0.0.
                            double off = 0.0D;
                            double flag;
                            if (fileInfo.isDir) {
                                flag = 1.0D;
                            } else {
                                flag = 0.0D;
                            }

                            statement.bindDouble(6, flag);
                            statement.bindLong(7, fileInfo.modifiedDate);
                            if (fileInfo.canRead) {
                                flag = 1.0D;
                            } else {
                                flag = 0.0D;
                            }

                            statement.bindDouble(8, flag);
                            // flag is reset to zero before the canWrite check, because only the
                            // true branch assigns it. Without the reset it would keep the canRead
                            // value.
                            flag = off;
                            if (fileInfo.canWrite) {
                                flag = 1.0D;
                            }

                            statement.bindDouble(9, flag);
                            statement.execute();
                            statement.clearBindings();
                        }
                    }

                    ++i;
                }

                database.setTransactionSuccessful();
            } finally {
                if (statement != null) {
                    statement.close();
                }
                database.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.e(TAG, "addInfos => " + e.getMessage());
        }
    }

    /**
     * Returns the cached children of one folder for a sign. A null sign or path gives an empty
     * list without querying.
     */
    public synchronized ArrayList<FileInfo> getInfos(String sign, String parentPath) {
        ArrayList<FileInfo> lFileInfos = new ArrayList<>();
        ArrayList<String> filePaths = new ArrayList<String>();
        if (sign != null && parentPath != null) {
            parentPath = makePath(parentPath);
            Cursor cursor = null;

            try {
                // DISTINCT only drops rows that are equal in every selected column. Two rows with
                // the same filePath but, say, different sizes both come back, which is why the
                // loop below also filters by path.
                cursor = dbHelper.getReadableDatabase().rawQuery("select distinct fileName, filePath, parentPath, fileSize, isDir, modifiedDate, canRead, canWrite from file_info where sign=? and parentPath=?", new String[]{sign, parentPath});
                while (true) {
                        if (cursor.moveToNext()) {
                                // Columns are read by position, in the order of the select list:
                                // name, path, parent, size, isDir, date, canRead, canWrite.
                                FileInfo fi = new FileInfo(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3), cursor.getInt(4) == 1, cursor.getLong(5), cursor.getInt(6) == 1, cursor.getInt(7) == 1, false, true);
                                // skip rows whose path was already taken
                                if (!filePaths.contains(fi.filePath)) {
                                     lFileInfos.add(fi);
                                     filePaths.add(fi.filePath);
                                 }else {
                                     MyLog.d(TAG, "cursor.getString(0) contains = " + fi.filePath);
                                 }
                        }else {
                            break;
                        }
                }
            } catch (Exception e) {
                // If the query or a read fails partway, the rows collected so far are still
                // returned.
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

            }

            MyLog.d(TAG, "getInfos parentPath = " + parentPath + " size = " + lFileInfos.size());
            return lFileInfos;
        } else {
            return lFileInfos;
        }
    }

    public synchronized void updateInfo(String sign, String fileName, String filePath,String parentPath,
                                        String newFileName, String newFilePath, String newParentPath) {
        MyLog.d(TAG, "UpdateInfo parentPath = " + parentPath + " || newParentPath = " + newParentPath);
        parentPath = makePath(parentPath);
        newParentPath = makePath(newParentPath);

        try {
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            database .execSQL("update file_info set fileName=?, filePath=?, parentPath=? where sign=? and fileName=? and filePath=? and parentPath=?",
                    new Object[]{newFileName, newFilePath, newParentPath, sign, fileName, filePath, parentPath});

        }catch(Exception e){
            e.printStackTrace();
        }

    }


    /**
     * Returns all rows filed under a category for a sign. Unlike the folder query, it does not
     * filter duplicate paths beyond what DISTINCT removes.
     */
    public synchronized ArrayList<FileInfo> getInfos(String sign, FileCategory category) {
        ArrayList<FileInfo> fileInfos = new ArrayList<>();
        if ((sign == null) || (category == null)) {
            return fileInfos;
        }
        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().rawQuery("select distinct fileName, filePath, parentPath, fileSize, isDir, modifiedDate, canRead, canWrite from file_info where sign=? and category=?", new String[]{sign, category.toString()});

            while (cursor.moveToNext()) {
                FileInfo fileInfo = new FileInfo(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3), cursor.getInt(4) == 1, cursor.getLong(5), cursor.getInt(6) == 1, cursor.getInt(7) == 1, false, true);
                fileInfos.add(fileInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }

        MyLog.d(TAG, "getInfos category = " + category.toString() + "  size = " + fileInfos.size());
        return fileInfos;
    }


    /**
     * Narrows the category listing to rows whose filePath contains sourcePath anywhere. An empty
     * or null sourcePath returns an empty list rather than matching everything.
     */
    public synchronized ArrayList<FileInfo> getInfos(String sign, String sourcePath, FileCategory category) {
        ArrayList<FileInfo> fileInfos = new ArrayList<>();
        if((sign == null) || (category == null) || TextUtils.isEmpty(sourcePath)) {
            return fileInfos;
        }
        Cursor cursor = null;
        try {
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            String sql = "select distinct fileName, filePath, parentPath, fileSize, isDir, modifiedDate, canRead, canWrite from file_info where sign=? and category=? "+
                    "and filePath like ? ";
            cursor = database.rawQuery(sql, new String[] { sign, category.toString(), "%" + sourcePath + "%" });
            while(cursor.moveToNext()) {
                FileInfo fileInfo = new FileInfo(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3),
                        cursor.getInt(4) == 1, cursor.getLong(5), cursor.getInt(6) == 1, cursor.getInt(7) == 1, false, true);
                fileInfos.add(fileInfo);
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        MyLog.d(TAG, "getInfos category = " + category.toString() + " rootPath = "+ sourcePath + "  size = " + fileInfos.size());
        return fileInfos;
    }

    /**
     * Reports whether any row is cached for the normalized folder path. Callers can use it to tell
     * an unscanned folder from one whose stored listing is empty.
     */
    public synchronized boolean isHasInfo(String sign, String parentPath) {
        boolean bool = false;
        if ((sign == null) || (parentPath == null)) {
            return false;
        }

        String str = makePath(parentPath);
        MyLog.d(TAG, "isHasInfo parentPath = " + str);
        Cursor cursor= null;

        try {
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            cursor = database.rawQuery("select count(*) from file_info where sign=? and parentPath=?", new String[]{sign, str});
            // count(*) always yields exactly one row, so moveToFirst succeeds whenever the query
            // itself ran. A failure leaves bool false.
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            if (count > 0) {
                bool = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return bool;
    }

    /**
     * Category form of the existence check: true once at least one row for the sign carries this
     * category.
     */
    public synchronized boolean isHasInfo(String sign, FileCategory category) {
        boolean bool = false;
        if ((sign != null) && (category != null)) {
            MyLog.d(TAG, "isHasInfo category = " + category);
            Cursor cursor = null;

            try {
                SQLiteDatabase database = dbHelper.getReadableDatabase();
                cursor = database.rawQuery("select count(*) from file_info where sign=? and category=?", new String[]{sign, category.toString()});
                cursor.moveToFirst();
                int count = cursor.getInt(0);
                if (count > 0) {
                    bool = true;
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

            }

            return bool;
        }

        return false;
    }

    /**
     * Existence check that uses the same substring LIKE match as the matching getInfos, so the two
     * agree on which rows count. An empty sourcePath returns false.
     */
    public synchronized boolean isHasInfo(String sign, String sourcePath, FileCategory category) {
        boolean bool = false;
        if(sign == null || category == null || TextUtils.isEmpty(sourcePath)) {
            return false;
        }
        MyLog.d(TAG, "isHasInfo category = " + category + " rootPath = "+sourcePath);
        Cursor cursor = null;
        try {
            SQLiteDatabase database =dbHelper.getReadableDatabase();
            String sql = "select count(*) from file_info where sign=? and category=? "
                    + "and filePath like ? ";
            cursor = database.rawQuery(sql, new String[] { sign, category.toString(), "%" + sourcePath + "%" });
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            if (count > 0) {
                bool = true;
            }
            MyLog.d(TAG, "isHasInfo count = " + count);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return bool;
    }

    /**
     * Removes every cached row for the sign, whether it was filed by folder or by category.
     */
    public synchronized  void delete(String sign) {
        if (sign == null) {
            return;
        }

        MyLog.d(TAG, "delete sign = " + sign);

        try {
            dbHelper.getReadableDatabase().delete("file_info", "sign=? ", new String[]{sign});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes only the rows stored under that exact normalized parent. Rows in deeper subfolders
     * have other parentPath values and stay.
     */
    public synchronized void delete(String sign, String parentPath) {
        if ((sign == null) || (parentPath == null)) {
            return;
        }

        parentPath = makePath(parentPath);
        MyLog.d(TAG, "delete parentPath = " + parentPath);

        try {
            dbHelper.getReadableDatabase().delete("file_info", "sign=? and parentPath=?", new String[]{sign, parentPath});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes all rows of one category for the sign and logs how many were deleted.
     */
    public synchronized void delete(String sign, FileCategory category) {
        if ((sign == null) || (category == null)) {
            return;
        }

        MyLog.d(TAG, "delete = " + category);

        try {
            int deleted = dbHelper.getReadableDatabase().delete("file_info", "sign=? and category=? ", new String[]{sign, category.toString()});
            MyLog.d(TAG, "delete size = " + deleted);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Category rows hold no parentPath, so the rows of a folder are those whose filePath is the
     * folder's smb:// path followed by the file name.
     */
    public synchronized void delete(String sign, FileCategory category, String parentPath) {
        if ((sign == null) || (category == null)) {
            return;
        }

        MyLog.d(TAG, "delete = " + category);
        try {
            dbHelper.getReadableDatabase().delete("file_info", "sign=? and category=? and filePath=? || fileName", new String[]{sign, category.toString(), SMB_PREFIX + makePath(parentPath)});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Deletes one entry by exact name and path, and logs the number of rows removed, normally 0 or
     * 1.
     */
    public synchronized void delete(String sign, String fileName, String filePath) {
        if (sign == null) {
            return;
        }
        try {
            int deleted = dbHelper.getReadableDatabase().delete("file_info", "sign=? and fileName=? and filePath=?", new String[]{sign, fileName, filePath});
            MyLog.d(TAG, "delete path = " + filePath + " || name = " + fileName + " result = " + deleted);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the helper's database. Exceptions from close are printed and not rethrown.
     */
    public synchronized void closeDb() {
        try {
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
