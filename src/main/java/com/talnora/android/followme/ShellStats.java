package com.talnora.android.followme;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Statistics of the show list (shell), kept in its own database until they are sent.
 */
public class ShellStats {

	public static SQLiteDatabase getDatabase(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void logAction(Context ctx, String action, String serverId) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
