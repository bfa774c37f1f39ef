package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Statistics of the show list (shell), kept in their own database (databases/shellStats.sqlite3,
 * table userStatistics; date in epoch seconds) until ShellUtils sends them with the next refresh.
 */
public class ShellStats {

	private static SQLiteDatabase db;

	public static synchronized SQLiteDatabase getDatabase(Context ctx) {
		if (db == null || !db.isOpen()) {
			File path = ctx.getDatabasePath("shellStats.sqlite3");
			path.getParentFile().mkdirs();
			db = SQLiteDatabase.openOrCreateDatabase(path, null);
			db.execSQL("CREATE TABLE IF NOT EXISTS userStatistics (action TEXT, serverId TEXT, date INTEGER, duration REAL, subId TEXT)");
		}
		return db;
	}

	public static void logAction(Context ctx, String action, String serverId) {
		ContentValues values = new ContentValues();
		values.put("action", action);
		values.put("serverId", serverId);
		values.put("date", System.currentTimeMillis() / 1000);
		getDatabase(ctx).insert("userStatistics", null, values);
	}
}
