package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

/**
 * The show's ads database (ads.sqlite3 beside the show database; table ads: coupons and banners).
 * Ads change more often than the show's data, so each sync replaces them with the server's list.
 */
public class AdEngine {

	private static final String[] COLUMNS = { "serverId", "type", "live", "vendor", "bannerImageURL", "landingPageURL", "exhibitorId" };

	private static SQLiteDatabase db;
	private static File dbPath;

	public static synchronized SQLiteDatabase getDatabase(Context ctx) {
		File path = ShellUtils.getDatabasePath(ctx, "ads.sqlite3");
		if (db == null || !db.isOpen() || !path.equals(dbPath)) {
			resetDatabase();
			path.getParentFile().mkdirs();
			db = SQLiteDatabase.openOrCreateDatabase(path, null);
			db.execSQL("CREATE TABLE IF NOT EXISTS ads (serverId TEXT, type TEXT, live INTEGER, vendor TEXT, bannerImageURL TEXT, landingPageURL TEXT, exhibitorId TEXT)");
			dbPath = path;
		}
		return db;
	}

	public static boolean queryHasResults(Context ctx, String sql, String[] args) {
		Cursor c = getDatabase(ctx).rawQuery(sql, args);
		boolean result = c.getCount() > 0;
		c.close();
		return result;
	}

	public static synchronized void resetDatabase() {
		if (db != null && db.isOpen()) {
			db.close();
		}
		db = null;
		dbPath = null;
	}

	/**
	 * Replaces the ads with the server's list (JSON objects with the table's columns).
	 */
	static synchronized void updateAds(Context ctx, JSONArray ads) {
		SQLiteDatabase database = getDatabase(ctx);
		database.beginTransaction();
		try {
			database.delete("ads", null, null);
			for (int i = 0; i < ads.length(); i++) {
				JSONObject ad = ads.optJSONObject(i);
				ContentValues values = new ContentValues();
				for (String column : COLUMNS) {
					if (!ad.isNull(column)) {
						values.put(column, ad.optString(column));
					}
				}
				values.put("live", ad.optInt("live"));
				database.insert("ads", null, values);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}
}
