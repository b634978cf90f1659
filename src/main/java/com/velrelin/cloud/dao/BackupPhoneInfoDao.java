/*
 * Records each file of a backup in the backup_phone_info table, grouped by backup time and told
 * apart by path. saveInfo inserts the backup time, name and path of one entry.
 * getInfosByBackupTime returns every entry sharing one backup time in id order. delete removes
 * entries that match both the time and the path. Methods are synchronized on the instance, and
 * exceptions are printed and swallowed, leaving a missing row or a short or empty list.
 */
package com.velrelin.cloud.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.model.BackupPhoneInfo;
import com.velrelin.cloud.sqlite.DBHelper;

import java.util.ArrayList;

public class BackupPhoneInfoDao {

	private static final String TAG_LOG = "BackupPhoneInfoDao";

	// DBHelper 对象
	private DBHelper dbHelper;

	public BackupPhoneInfoDao(Context context) {
		dbHelper = new DBHelper(context);
		MyLog.i(TAG_LOG, "DBHelper = " + dbHelper);
	}

	/**
	 * 保存备份的文件信息
	 */
	public synchronized void saveInfo(BackupPhoneInfo backupPhoneInfo) {
		MyLog.i(TAG_LOG, "=== saveInfo === " + backupPhoneInfo);
		try {
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			database.execSQL(
					"insert into backup_phone_info(backupTime, name, path) values (?, ?, ?)",
					new Object[] { backupPhoneInfo.backupTime,
							backupPhoneInfo.name, backupPhoneInfo.path });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据备份时间获取备份的文件信息
	 */
	public synchronized ArrayList<BackupPhoneInfo> getInfosByBackupTime(
			long backupTime) {
		ArrayList<BackupPhoneInfo> infos = new ArrayList<BackupPhoneInfo>();

		Cursor cursor = null;
		BackupPhoneInfo backupPhoneInfo = null;
		try {
			SQLiteDatabase database = dbHelper.getReadableDatabase();
			cursor = database
					.rawQuery(
							"select * from backup_phone_info where backupTime=? order by id",
							new String[] { String.valueOf(backupTime) });
			while (cursor.moveToNext()) {
				// Columns are looked up by name, so the order of the select * columns does not
				// matter, and the backup time comes from the argument rather than from the row.
				backupPhoneInfo = new BackupPhoneInfo(backupTime,
						cursor.getString(cursor.getColumnIndex("name")),
						cursor.getString(cursor.getColumnIndex("path")));

				infos.add(backupPhoneInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return infos;
	}

	/**
	 * 根据备份时间, 文件路径删除记录
	 */
	public synchronized void delete(long backupTime, String path) {
		// A null path returns before the database is touched, so nothing is deleted.
		if (path == null) {
			return;
		}
		MyLog.i(TAG_LOG, "=== delete " + path);
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Both conditions must hold, so other files of the same backup are kept.
			db.delete("backup_phone_info", "backupTime=? and path=?",
					new String[] { String.valueOf(backupTime), path });
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public synchronized void closeDb() {
		// Exceptions while closing are printed and ignored.
		try {
			dbHelper.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
