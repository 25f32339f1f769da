/*
 * Thin wrapper around a SQLiteDatabase holding the single channel table. The nested
 * SQLiteOpenHelper creates that table and, on a version change, drops and recreates it. open must
 * run before any other call, since insert, update, delete and query all use the database it
 * obtains.
 */
package com.zenrilix.radio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FmDbAdapter {
	private DatabaseHelper helper;
	private SQLiteDatabase sqldb;
	private final Context con;
	private static final String DATABASE_NAME = "cellon_fm_db";
	/**
	 * Raising this number runs onUpgrade, which drops the table, losing all stored channels and
	 * favorites.
	 */
	private static final int DATABASE_VERSION = 2;

	// global variables
	public static final String CHANNEL_NUM = "frequence";
	public static final String CHANNEL_NAME = "name";
	public static final String TABLE_NAME = "fmDb";
	public static final String TABLE_ID = "_id";
	public static final String IS_FAV = "favorite";

	private static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// favorite holds 0 or 1 as written by FmDBService; frequence is text, not a number.
			String sql = "create table " + TABLE_NAME + "(" + TABLE_ID
					+ " integer primary key AUTOINCREMENT," + CHANNEL_NUM
					+ " TEXT not null," + CHANNEL_NAME + " text not null,"
					+ IS_FAV + " integer not null)";
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}

	public FmDbAdapter(Context con) {
		this.con = con;
	}

	public FmDbAdapter open() throws SQLException {
		helper = new DatabaseHelper(con);
		// Until this runs sqldb is null, so every other method depends on open having been called.
		sqldb = helper.getWritableDatabase();
		return this;
	}

	public void close() {
		sqldb.close();
	}

	public int insert(String tableName, String nullColumnHack,
			ContentValues values) {
		// The long row id is narrowed to int; a failed insert's -1 stays -1.
		return (int) sqldb.insert(tableName, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String whereClause,
			String[] whereArgs) {
		return sqldb.update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return sqldb.delete(table, whereClause, whereArgs);
	}

	public Cursor query(String table, String []columns, String selection, String []selectionArgs,
			String groupBy, String having, String orderBy) {
		return sqldb.query(table, columns, selection,
				selectionArgs, groupBy, having, orderBy);
	}
}
