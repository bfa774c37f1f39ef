package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.DataTypes.Place;

/**
 * The user's location on the show's maps (one instance): the device's location fixes (GPS and
 * network providers) while updates run, and the map place the latest fix lies in (the smallest
 * 'gps' place whose radius holds it).
 */
public class MapsLocationProvider implements LocationListener {
	private static MapsLocationProvider instance;

	private Context context;
	private Location lastLocation;

	private MapsLocationProvider(Context ctx) {
		context = ctx.getApplicationContext();
	}

	public static synchronized MapsLocationProvider getInstance(Context ctx) {
		if (instance == null) {
			instance = new MapsLocationProvider(ctx);
		}
		instance.context = ctx.getApplicationContext();
		return instance;
	}

	/**
	 * Whether the show provides a location server for its maps (feature locationServerProvided).
	 */
	public boolean isLocationServerProvided() {
		return SyncEngine.isFeatureEnabled(context, "locationServerProvided", false);
	}

	/**
	 * The place of the latest fix (the device's last known one before any update) and its
	 * position; null without a fix or when the fix lies in no place.
	 */
	public MapLocation getCurrentLocation() {
		Location fix = lastLocation;
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			if (fix == null) {
				fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			if (fix == null) {
				fix = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		} catch (RuntimeException e) {
			Log.w("MapsLocationProvider", "no last known location: " + e);
		}
		if (fix == null) {
			return null;
		}
		Cursor c = FMDatabase.getDatabase(context).rawQuery("SELECT rowid, latitude, longitude, radius FROM places WHERE locationTechnology = 'gps' AND radius > 0 ORDER BY radius", null);
		float[] distance = new float[1];
		String placeId = null;
		while (placeId == null && c.moveToNext()) {
			Location.distanceBetween(fix.getLatitude(), fix.getLongitude(), c.getDouble(1), c.getDouble(2), distance);
			if (distance[0] <= c.getDouble(3)) {
				placeId = c.getString(0);
			}
		}
		c.close();
		if (placeId == null) {
			return null;
		}
		return new MapLocation(context, Place.getPlaceMatching(context, "WHERE rowid = ?", new String[] { placeId }),
				fix.getLatitude(), fix.getLongitude());
	}

	/**
	 * Fixes from the GPS and network providers, delivered on the calling thread's looper: every
	 * 5 s or 5 m in the foreground, every minute or 50 m in the background.
	 */
	public void startUpdatingLocation(boolean background) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				if (manager.getAllProviders().contains(provider)) {
					manager.requestLocationUpdates(provider, background ? 60000 : 5000, background ? 50 : 5, this);
				}
			} catch (SecurityException e) {
				Log.w("MapsLocationProvider", "no location permission: " + e);
			}
		}
	}

	public void stopUpdatingLocation() {
		((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
	}

	/**
	 * Each new fix while updates run; it triggers the geofenced alerts whose area holds it.
	 */
	@Override
	public void onLocationChanged(Location location) {
		lastLocation = location;
		AlertConveniences.triggerGeofencedAlerts(context, location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
