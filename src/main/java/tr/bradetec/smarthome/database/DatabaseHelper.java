/*
 * Opens the SQLite database named smart_home at schema version 1 through SQLiteOpenHelper. The
 * create and upgrade callbacks only log, so no tables are made here. closeQuietly lets callers
 * release a cursor and its database in one call.
 */
package tr.bradetec.smarthome.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import tr.bradetec.smarthome.PrefixedLogger;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	private static final PrefixedLogger log = new PrefixedLogger("DatabaseHelper");
	
	/**
	 * Closes the cursor before the database, each in its own try block. A null or a failing close
	 * on one still lets the other close, and any exception is swallowed.
	 */
	public static void closeQuietly(Cursor cursor, SQLiteDatabase database) {
		try {
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			// ignore
		}
		try {
			if (database != null) {
				database.close();	
			}			
		} catch (Exception e) {
			// ignore
		}
	}

	public DatabaseHelper(Context context) {
		super(context, "smart_home", null, 1);
	}
	
	@Override
	public SQLiteDatabase getReadableDatabase() {
		
		return super.getReadableDatabase();
	}
	
	@Override
	public SQLiteDatabase getWritableDatabase() {
		
		return super.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		log.debug("onCreate");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {		

		log.debug("onUpgrade");
	}
	
	@Override
	public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	}
}
