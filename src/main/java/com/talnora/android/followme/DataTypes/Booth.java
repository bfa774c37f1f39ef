package com.talnora.android.followme.DataTypes;

import android.content.Context;

import java.io.Serializable;

/**
 * An exhibitor's booth on a map place.
 */
public class Booth implements Serializable {
	public String serverId;
	public String number;
	public String placeServerId;

	public static Booth getBoothMatching(Context ctx, String whereClause, String[] args) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static Booth loadBoothFromLocation(MapLocation location) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
