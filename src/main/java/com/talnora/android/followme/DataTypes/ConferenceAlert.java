package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.UserDatabase;

/**
 * An alert sent by the show, possibly from an exhibitor (its rowid); read ones are listed in the
 * user's userReadAlerts.
 */
public class ConferenceAlert extends Alert {
	public String fromExhibitorId;

	@Override
	public void markAsRead(Context ctx) {
		if (!UserDatabase.queryHasResults(ctx, "SELECT rowId FROM userReadAlerts WHERE read = 1 AND alertServerId = ?", new String[] { serverId })) {
			UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userReadAlerts (alertServerId, read) VALUES (?,1)", new String[] { serverId });
		}
		read = true;
	}
}
