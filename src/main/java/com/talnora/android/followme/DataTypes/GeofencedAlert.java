package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.UserDatabase;

/**
 * An alert triggered by entering a geographic area (a row of the user's
 * triggeredGeofencedAlerts).
 */
public class GeofencedAlert extends Alert {

	@Override
	public void markAsRead(Context ctx) {
		UserDatabase.getDatabase(ctx).execSQL("UPDATE triggeredGeofencedAlerts SET read = 1 WHERE serverId = ?", new String[] { serverId });
		read = true;
	}
}
