package com.telronia.android.ecghandle;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Local database: the ecgW records and the single iccard row. */
public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	/** Opens at version 2 and creates the database file at once. */
	public DatabaseHelper(Context context, String name) {
		this(context, name, 2);
		getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE ecgW(id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, path TEXT, hr INTEGER, deviceid INTEGER, isup INTEGER)");
		db.execSQL("CREATE TABLE iccard(id INTEGER PRIMARY KEY, card TEXT, birthday TEXT, weight TEXT, name TEXT, gender INTEGER, pswd TEXT, crowd INTEGER, tall TEXT, iccardactived INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// an older database is dropped and created again
		db.execSQL("DROP TABLE IF EXISTS ecgW");
		db.execSQL("DROP TABLE IF EXISTS iccard");
		onCreate(db);
	}
}
