/*
 * Stores and reads backup records in the backup_info SQLite table through a DBHelper created for
 * each instance. saveInfo inserts one row, getInfosByType reads the rows of one type in id order,
 * and the contacts, albums and events wrappers pass it 1, 2 and 3. delete removes a row by id, and
 * closeDb closes the helper. Every public method is synchronized on the instance, so calls through
 * one object never overlap. Exceptions are printed and swallowed, so a failure shows up only as a
 * missing row or a short list.
 */
package com.velrelin.cloud.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.model.BackupInfo;
import com.velrelin.cloud.sqlite.DBHelper;

import java.util.ArrayList;

/**
 * 备份信息保存
 */
public class BackupInfoDao {

	private static final String TAG_LOG = "BackupInfoDao";

	// DBHelper 对象
	private DBHelper dbHelper;

	public BackupInfoDao(Context context) {
		dbHelper = new DBHelper(context);
		MyLog.i(TAG_LOG, "DBHelper = " + dbHelper);
	}

	/**
	 * 保存备份信息
	 */
	public synchronized void saveInfo(BackupInfo backupInfo) {
		try {
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			// Values bind in column order backupTime, count, b_type; any exception, including a
			// null backupInfo, is printed and the insert is skipped.
			database.execSQL(
					"insert into backup_info(backupTime, count, b_type) values (?, ?, ?)",
					new Object[] { backupInfo.backupTime, backupInfo.count,
							backupInfo.type });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public synchronized ArrayList<BackupInfo> getContactsInfo() {
		return getInfosByType(1);
	}
	
	public synchronized ArrayList<BackupInfo> getAlbumsInfo() {
		return getInfosByType(2);
	}
	
	public synchronized ArrayList<BackupInfo> getEventsInfo() {
		return getInfosByType(3);
	}

	/**
	 * 根据备份文件类型获取备份信息
	 */
	public synchronized ArrayList<BackupInfo> getInfosByType(int type) {
		// Rows already read before a failure stay in this list, and no match gives an empty list
		// rather than null.
		ArrayList<BackupInfo> infos = new ArrayList<BackupInfo>();

		Cursor cursor = null;
		BackupInfo backupInfo = null;
		try {
			SQLiteDatabase database = dbHelper.getReadableDatabase();
			cursor = database
					.rawQuery(
							"select id, backupTime, count from backup_info where b_type=? order by id",
							new String[] { String.valueOf(type) });
			while (cursor.moveToNext()) {
				backupInfo = new BackupInfo();
				backupInfo.id = cursor.getInt(0);
				backupInfo.backupTime = cursor.getLong(1);
				backupInfo.count = cursor.getInt(2);
				// The query does not select b_type, so the type is copied from the argument.
				backupInfo.type = type;
				infos.add(backupInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The cursor stays null when opening or querying fails, hence the check before
			// closing.
			if (cursor != null) {
				cursor.close();
			}
		}

		return infos;
	}

	/**
	 * 根据id删除记录
	 */
	public synchronized void delete(long id) {
		MyLog.i(TAG_LOG, "=== delete ");
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Only the row whose id matches is removed; an unknown id leaves the table unchanged.
			db.delete("backup_info", "id=?", new String[] { String.valueOf(id) });
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public synchronized void closeDb() {
		try {
			dbHelper.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
