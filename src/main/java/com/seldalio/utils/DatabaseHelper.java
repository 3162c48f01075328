/*
 * Keeps one lazily made SQLite helper for sb3.db, whose onCreate makes the JobBookings table of an
 * auto-incremented id and one text column named like the table. Callers pass table and column
 * names to the insert, update, delete and read methods, so those names must match that schema.
 */
package com.seldalio.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.seldalio.seldalioShared.SeldalioSharedApplication;

import java.util.LinkedHashMap;
import java.util.Map;

/** SQLite store: tables of (id, one text column named like the table)
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	static final String DB_NAME = "sb3.db";
	/**
	 * Raising this makes onUpgrade run on the next open, which drops the table and every stored
	 * row.
	 */
	static final int DB_VERSION = 1;

	private static DatabaseHelper instance = null;

	public static DatabaseHelper getInstance() {
		if (instance == null)
			instance = new DatabaseHelper(SeldalioSharedApplication.getInstance());
		return instance;
	}

	private DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE JobBookings (id INTEGER PRIMARY KEY AUTOINCREMENT, JobBookings TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS JobBookings");
		onCreate(db);
	}

	/** Insert a row
	 * @return the new row id, -1 on failure
	 */
	public int insert(String table, String column, String value) {
		ContentValues cv = new ContentValues();
		cv.put(column, value);
		// SQLiteDatabase.insert gives a long row id, or -1 on error, which the cast keeps as -1.
		return (int) getWritableDatabase().insert(table, null, cv);
	}

	/** Update a row
	 * @return number of rows changed
	 */
	public int updateRow(String table, int id, String column, String value) {
		ContentValues cv = new ContentValues();
		cv.put(column, value);
		// The id is bound to the ? placeholder as text; an id with no row changes nothing and
		// gives 0.
		return getWritableDatabase().update(table, cv, "id=?", new String[] { "" + id });
	}

	public void delete(String table, int id) {
		getWritableDatabase().delete(table, "id=?", new String[] { "" + id });
	}

	public void deleteAll(String table) {
		getWritableDatabase().delete(table, null, null);
	}

	/** Get all rows, newest first
	 * @return map of id to value
	 */
	public Map<Integer, String> getValues(String table) {
		Map<Integer, String> values = new LinkedHashMap<Integer, String>();
		// AUTOINCREMENT ids only grow, so id DESC puts the newest rows first and the LinkedHashMap
		// keeps that order; column 0 is the id and column 1 the text, as onCreate lays them out.
		Cursor c = getReadableDatabase().query(table, null, null, null, null, null, "id DESC");
		while (c.moveToNext())
			values.put(c.getInt(0), c.getString(1));
		c.close();
		return values;
	}
}
