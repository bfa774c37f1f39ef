package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The downloaded show database (read-only show data) and the show's time zone.
 */
public class FMDatabase {

	private static SQLiteDatabase db;
	private static File dbPath;

	/**
	 * <abbr>_db.sqlite3 of the current show, the name ShellUtils.isShowInstalled looks for.
	 */
	private static File getPath(Context ctx) {
		String abbr = SyncEngine.abbreviation(ctx).replace("_", "-");
		return ShellUtils.getDatabasePath(ctx, abbr + "_db.sqlite3", abbr);
	}

	/**
	 * The shared handle of the current show's database; it is never created here, so a show
	 * that is not installed throws.
	 */
	public static synchronized SQLiteDatabase getDatabase(Context ctx) {
		File path = getPath(ctx);
		if (db == null || !db.isOpen() || !path.equals(dbPath)) {
			if (db != null && db.isOpen()) {
				db.close();
			}
			db = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
			dbPath = path;
		}
		return db;
	}

	/**
	 * True when the current show's database exists and holds tables.
	 */
	public static boolean isValidDatabase(Context ctx) {
		if (!getPath(ctx).exists()) {
			return false;
		}
		try {
			return queryHasResults(ctx, "SELECT name FROM sqlite_master WHERE type = 'table'", null);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static synchronized void resetDatabase() {
		if (db != null && db.isOpen()) {
			db.close();
		}
		db = null;
		dbPath = null;
		FMDatabaseConveniences.resetFinalSet();
	}

	public static boolean queryHasResults(Context ctx, String sql, String[] args) {
		Cursor c = getDatabase(ctx).rawQuery(sql, args);
		boolean result = c.getCount() > 0;
		c.close();
		return result;
	}

	/**
	 * The show's time zone (show record time_zone), else the device's.
	 */
	public static TimeZone getTimeZone(Context ctx) {
		String id = SyncEngine.getShowRecord(ctx).optString("time_zone", "");
		return id.length() > 0 ? TimeZone.getTimeZone(id) : TimeZone.getDefault();
	}

	/**
	 * Midnight of the date's day in the show's time zone.
	 */
	public static Date floorDateToDay(Context ctx, Date date) {
		Calendar cal = Calendar.getInstance(getTimeZone(ctx));
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * Lifts the embargo of a paper once its embargo date has passed.
	 */
	public static void unlockAbstract(Context ctx, String paperServerId) {
		getDatabase(ctx).execSQL("UPDATE papers SET embargoDate = NULL, embargoType = NULL WHERE serverId = ? AND embargoDate <= ?",
				new Object[] { paperServerId, System.currentTimeMillis() / 1000 });
	}
}
