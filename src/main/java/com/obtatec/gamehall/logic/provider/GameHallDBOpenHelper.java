/*
 * Opens one SQLite file per table and creates that table with an autoincrement _id followed by the
 * caller's column list. An upgrade throws the table away and recreates it empty.
 */
package com.obtatec.gamehall.logic.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database behind one of the app's content providers: one table, in a file of its own named
 * after it, so the providers never wait on each other's writes.
 */
public class GameHallDBOpenHelper extends SQLiteOpenHelper {

	/** Package names of every game the catalogue knows (allgameinfo provider). */
	public static final String TABLE_ALL_GAME = "info";
	/** Installed games (localgame provider). */
	public static final String TABLE_LOCAL_GAME = "localgame";
	/** Icon, name and size of each game put in the download queue (gamemanager provider). */
	public static final String TABLE_GAME_MANAGER = "gameManagerInfo";
	/**
	 * Raising this makes SQLiteOpenHelper run onUpgrade on existing files, which deletes every
	 * row.
	 */
	private static final int VERSION = 1;
	private final String mTable;
	private final String mColumns;

	/** columns: the table's columns after its _id, in SQL. */
	public GameHallDBOpenHelper(Context context, String table, String columns) {
		// The file is named after the table, so "info" opens info.db.
		super(context, table + ".db", null, VERSION);
		mTable = table;
		mColumns = columns;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// mColumns is pasted into the SQL as it is, so it must hold column definitions with no
		// leading comma.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + mTable + " (_id integer primary key autoincrement, " + mColumns
				+ ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + mTable);
		onCreate(db);
	}
}
