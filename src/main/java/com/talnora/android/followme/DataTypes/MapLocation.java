package com.talnora.android.followme.DataTypes;

import android.content.Context;

/**
 * A position of the user on the show's maps: the place it lies in and its coordinates there.
 */
public class MapLocation {
	public Place place;
	public double latitude;
	public double longitude;
	/** The application context, through which the booths of the place are read. */
	Context context;

	public MapLocation(Context ctx, Place place, double latitude, double longitude) {
		this.context = ctx.getApplicationContext();
		this.place = place;
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
