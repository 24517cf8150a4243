/*
 * Opens the local SQLite database tarifler.db at schema version 1 and creates its one PATTERNS
 * table on first open. onUpgrade is empty, so raising the version number keeps the existing table
 * unchanged.
 */
package com.dravelia.crochetpatterns;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context) {
		super(context, "tarifler.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE PATTERNS (ID INTEGER PRIMARY KEY, TRH INTEGER, CAT TEXT, LANG TEXT, EK TEXT, ICERIK TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
