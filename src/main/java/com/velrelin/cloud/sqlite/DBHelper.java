/*
 * Opens one app database at schema version 1 and, on first creation, builds seven tables: device
 * paths, user credentials, a file listing with permission flags, transfer byte ranges, product
 * firmware entries, and two backup histories.
 */
package com.velrelin.cloud.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper{

	/**
	 * SQLiteOpenHelper compares this with the version stored in the file; raising it makes
	 * onUpgrade run on existing databases instead of onCreate.
	 */
	private static final int VERSION = 1;
	private static final String DATABASE = "com.velrelin.lexsong.1.2.db";

	public DBHelper(Context context) {
		super(context, DATABASE, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// onCreate runs only when the database file does not exist yet, so tables added here reach
		// existing installs only through onUpgrade.
		db.execSQL("CREATE TABLE path_info(id integer PRIMARY KEY AUTOINCREMENT, deviceId char, name char, path char, modifiedDate long, fileSize long)");
		db.execSQL("CREATE TABLE user_info(id integer PRIMARY KEY AUTOINCREMENT, username char, password char)");
		// file_info declares no id column, so its rows are keyed only by SQLite's implicit rowid.
		db.execSQL("CREATE TABLE file_info(sign char, category char, fileName char, filePath char, parentPath char, fileSize long, isDir int, modifiedDate long, canRead int, canWrite int)");
		db.execSQL("CREATE TABLE file_operation_info(id integer PRIMARY KEY AUTOINCREMENT, start_pos long, end_pos long, compelete_size long, source char, target char)");
		db.execSQL("CREATE TABLE product_info(id integer PRIMARY KEY AUTOINCREMENT, product_type char, version char, firmware_url char)");
		db.execSQL("CREATE TABLE backup_info(id integer PRIMARY KEY AUTOINCREMENT, backupTime long, count integer, b_type integer)");
		db.execSQL("CREATE TABLE backup_phone_info(id integer PRIMARY KEY AUTOINCREMENT, backupTime long, name char, path char)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
