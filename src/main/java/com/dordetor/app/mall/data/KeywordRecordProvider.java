/*
 * A content provider that maps each CRUD call straight onto the keywordRecord table through
 * SqliteHelper, using the passed Uri only for notifications. Every write calls notifyChange on
 * that Uri, and query registers its cursor for the same Uri, so observers of it see inserts,
 * updates and deletes. Queries without a sort order come back newest first by the date column.
 */
package com.dordetor.app.mall.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dordetor.app.mall.sqlite.SqliteHelper;

/** Search keyword history, kept in SqliteHelper's keywordRecord table. */
public class KeywordRecordProvider extends ContentProvider {
	/**
	 * Insert results are built on this Uri, whatever Uri the caller passed.
	 */
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.dordetor.app.mall.keywordrecord/keywordRecord");
	private static final String TABLE = "keywordRecord";
	private SqliteHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SqliteHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor c = helper.getReadableDatabase().query(TABLE, projection, selection,
				selectionArgs, null, null, sortOrder == null ? "date DESC" : sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// A key searched again replaces its old row, so it moves up with the new date.
		long id = helper.getWritableDatabase().insertWithOnConflict(TABLE, null,
				values, SQLiteDatabase.CONFLICT_REPLACE);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// selection and selectionArgs go to SQLite unchanged, so a null selection updates every
		// row.
		int count = helper.getWritableDatabase().update(TABLE, values, selection,
				selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// Always returns the directory MIME type; no single-row type is returned.
		return "vnd.android.cursor.dir/vnd.dordetor.keywordRecord";
	}
}
