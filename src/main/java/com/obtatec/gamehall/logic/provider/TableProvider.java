/*
 * Maps one authority and table to a URI matcher and to a GameHallDBOpenHelper opened in onCreate.
 * Every operation first rejects URIs the matcher doesn't know. It then passes the caller's
 * selection, projection and values straight to SQLiteDatabase. The numeric suffix only changes the
 * MIME type that getType returns.
 */
package com.obtatec.gamehall.logic.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * A content provider over one table of its own database (GameHallDBOpenHelper): content://authority/table
 * (and content://authority/table/n, where n only numbers the caller's batch and is not a row id) is
 * queried, inserted into, bulk-inserted into and deleted from.
 */
public abstract class TableProvider extends ContentProvider {

	private static final int TABLE = 1;
	private static final int TABLE_N = 2;
	private final String mTable;
	private final String mColumns;
	private final Uri mContentUri;
	/**
	 * Holds the two patterns registered in the constructor; any other URI gives NO_MATCH.
	 */
	private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private GameHallDBOpenHelper mOpenHelper;

	/** columns: the table's columns after its _id, in SQL. */
	protected TableProvider(String authority, String table, String columns) {
		mTable = table;
		mColumns = columns;
		mContentUri = Uri.parse("content://" + authority + "/" + table);
		mMatcher.addURI(authority, table, TABLE);
		// # matches digits only, so check accepts table/12 and rejects table/abc.
		mMatcher.addURI(authority, table + "/#", TABLE_N);
	}

	@Override
	public boolean onCreate() {
		// This is created here rather than in the constructor because getContext() is not yet set
		// while the provider is being constructed.
		mOpenHelper = new GameHallDBOpenHelper(getContext(), mTable, mColumns);
		return true;
	}

	private void check(Uri uri) {
		if (mMatcher.match(uri) == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public String getType(Uri uri) {
		switch (mMatcher.match(uri)) {
		case TABLE:
			return "vnd.android.cursor.dir/vnd.obtatec." + mTable;
		case TABLE_N:
			return "vnd.android.cursor.item/vnd.obtatec." + mTable;
		default:
			return null;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		check(uri);
		// Both URI forms read the whole table; only the selection narrows the rows.
		return mOpenHelper.getReadableDatabase().query(mTable, projection, selection, selectionArgs, null, null,
				sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		check(uri);
		long id = mOpenHelper.getWritableDatabase().insert(mTable, null, values);
		return id < 0 ? null : ContentUris.withAppendedId(mContentUri, id);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		check(uri);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = 0;
		// One transaction commits all the rows together. A row whose insert fails is skipped and
		// not counted, and the rest still commit.
		db.beginTransaction();
		try {
			for (ContentValues value : values) {
				if (db.insert(mTable, null, value) >= 0) {
					count++;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		check(uri);
		// A null selection deletes every row of the table.
		return mOpenHelper.getWritableDatabase().delete(mTable, selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException(mTable + " rows are never updated");
	}
}
