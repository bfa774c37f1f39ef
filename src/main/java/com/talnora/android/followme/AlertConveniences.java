package com.talnora.android.followme;

import android.content.Context;

import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.DataTypes.GeofencedAlert;

import java.util.ArrayList;

/**
 * Reads the alerts of every kind (conference, beacon, geofenced) for the alert screens.
 */
public class AlertConveniences {

	public static ArrayList<Alert> getAllAlerts(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static ArrayList<GeofencedAlert> getTriggeredGeofencedAlerts(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static String getAlertType(Alert alert) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static Alert getAlert(Context ctx, String serverId, String type) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static Alert getAlert(Context ctx, long rowId, String type) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
