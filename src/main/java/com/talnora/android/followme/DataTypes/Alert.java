package com.talnora.android.followme.DataTypes;

import android.content.Context;

import java.util.Date;

/**
 * An alert shown in the alert list; the kinds (conference, beacon, geofenced) mark it read in
 * their own store.
 */
public abstract class Alert {
	public long rowId;
	public String serverId;
	public String title;
	public String description;
	public Date date;
	public boolean read;

	public abstract void markAsRead(Context ctx);
}
