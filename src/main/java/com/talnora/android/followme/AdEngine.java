package com.talnora.android.followme;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The show's ads database (coupons and banners).
 */
public class AdEngine {

	public static SQLiteDatabase getDatabase(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static boolean queryHasResults(Context ctx, String sql, String[] args) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void resetDatabase() {
		throw new UnsupportedOperationException("SKELETON");
	}
}
