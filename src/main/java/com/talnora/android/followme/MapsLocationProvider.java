package com.talnora.android.followme;

import android.content.Context;

import com.talnora.android.followme.DataTypes.MapLocation;

/**
 * The user's location on the show's maps (one instance).
 */
public class MapsLocationProvider {

	public static MapsLocationProvider getInstance(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public boolean isLocationServerProvided() {
		throw new UnsupportedOperationException("SKELETON");
	}

	public MapLocation getCurrentLocation() {
		throw new UnsupportedOperationException("SKELETON");
	}

	public void startUpdatingLocation(boolean background) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public void stopUpdatingLocation() {
		throw new UnsupportedOperationException("SKELETON");
	}
}
