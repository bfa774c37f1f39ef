package com.talnora.android.followme;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;
import java.util.TimeZone;

/**
 * The downloaded show database (read-only show data) and the show's time zone.
 */
public class FMDatabase {

	public static SQLiteDatabase getDatabase(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static boolean isValidDatabase(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void resetDatabase() {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static boolean queryHasResults(Context ctx, String sql, String[] args) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static TimeZone getTimeZone(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static Date floorDateToDay(Context ctx, Date date) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void unlockAbstract(Context ctx, String paperServerId) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
