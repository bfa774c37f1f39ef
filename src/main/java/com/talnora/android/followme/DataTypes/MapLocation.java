package com.talnora.android.followme.DataTypes;

/**
 * A position of the user on the show's maps.
 */
public class MapLocation {
	public Place place;
	public double latitude;
	public double longitude;
}
