/*
 * Opens download.db and creates the filedownlog table, which records per-thread download progress
 * alongside the file, package, folder, gn_id and status of each download. The public column
 * constants let other classes query the same names.
 */
package com.obtatec.gamehall.logic.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadDBOpenHelper extends SQLiteOpenHelper {

	public static final String TABLE_NAME = "filedownlog";
	public static final String ROW_ID = "_id";// 主键
	public static final String ROW_DOWNPATH = "downpath";// 下载路径
	public static final String ROW_THREADID = "threadid";// 线程id
	public static final String ROW_DOWNLENGTH = "downlength"; // 已经下载的长度（线程）
	public static final String ROW_FILESIZE = "filesize";// 文件总大小
	public static final String ROW_LOCALNAME = "localname";// 临时文件名
	public static final String ROW_PACKAG_NAME = "package_name";// 包名
	public static final String ROW_SAVEPATH = "savepath";// File保存根目录
	public static final String ROW_GN_ID = "gn_id";// gn_id
	public static final String ROW_STATUS = "status";// 下载状态
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on databases created with the
	 * older number.
	 */
	private static final int VERSION = 1;

	public DownloadDBOpenHelper(Context context) {
		super(context, "download.db", null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The lengths are integer columns and the remaining fields are varchar. SQLite does not
		// enforce the 100-character limits.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + ROW_ID
				+ " integer primary key autoincrement, " + ROW_DOWNPATH
				+ " varchar(100), " + ROW_THREADID + " integer, "
				+ ROW_DOWNLENGTH + " integer, " + ROW_FILESIZE + " integer, "
				+ ROW_LOCALNAME + " varchar(100), " + ROW_PACKAG_NAME
				+ " varchar(100), " + ROW_SAVEPATH + " varchar(100), "
				+ ROW_GN_ID + " varchar(100), " + ROW_STATUS
				+ " varchar(100)) ");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table, so all saved download progress is lost rather than
		// migrated.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}
}
