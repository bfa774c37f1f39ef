package com.talnora.android.followme;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Build;

import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.DataTypes.ConferenceAlert;
import com.talnora.android.followme.DataTypes.GeofencedAlert;
import com.talnora.android.followme.DataTypes.IBeaconAlert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;

/**
 * Reads the alerts of every kind (conference, beacon, geofenced) for the alert screens.
 * Conference alerts are the show's (conferenceAlerts, date in seconds); geofenced and beacon
 * alerts are listed once triggered (the user's triggeredGeofencedAlerts / triggeredBeaconAlerts,
 * triggerDate in ms), with the rowId of that row.
 */
public class AlertConveniences {

	/**
	 * The conference alerts sent so far and every triggered alert, newest first.
	 */
	public static ArrayList<Alert> getAllAlerts(Context ctx) {
		ArrayList<Alert> alerts = conferenceAlerts(ctx, "date < ?", new String[] { Long.toString(new Date().getTime() / 1000) });
		alerts.addAll(triggeredAlerts(ctx, "triggeredGeofencedAlerts", null, null));
		alerts.addAll(triggeredAlerts(ctx, "triggeredBeaconAlerts", null, null));
		Collections.sort(alerts, new Comparator<Alert>() {
			public int compare(Alert a, Alert b) {
				return b.date.compareTo(a.date);
			}
		});
		return alerts;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static ArrayList<GeofencedAlert> getTriggeredGeofencedAlerts(Context ctx) {
		return (ArrayList) triggeredAlerts(ctx, "triggeredGeofencedAlerts", null, null);
	}

	public static String getAlertType(Alert alert) {
		if (alert instanceof IBeaconAlert) {
			return "beaconAlert";
		}
		return alert instanceof GeofencedAlert ? "geofencedAlert" : "conferenceAlert";
	}

	/**
	 * A conference alert by serverId, or the latest trigger of a geofenced or beacon alert; null
	 * if there is none.
	 */
	public static Alert getAlert(Context ctx, String serverId, String type) {
		return first(alerts(ctx, type, "serverId = ?", new String[] { serverId }));
	}

	/**
	 * A conference alert by its rowid, or the trigger of a geofenced or beacon alert by the rowid
	 * of the trigger; null if there is none.
	 */
	public static Alert getAlert(Context ctx, long rowId, String type) {
		return first(alerts(ctx, type, "rowid = ?", new String[] { Long.toString(rowId) }));
	}

	/**
	 * Records the geofenced alerts (show database geofencedAlerts: centre and radius in m, active
	 * from startDate to endDate in s) whose area holds the location as triggered, once each; the
	 * location updates of MapsLocationProvider call this.
	 */
	public static void triggerGeofencedAlerts(Context ctx, Location location) {
		String now = Long.toString(new Date().getTime() / 1000);
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, latitude, longitude, radius FROM geofencedAlerts "
				+ "WHERE (startDate IS NULL OR startDate <= ?) AND (endDate IS NULL OR endDate >= ?)", new String[] { now, now });
		float[] distance = new float[1];
		boolean triggered = false;
		while (c.moveToNext()) {
			Location.distanceBetween(location.getLatitude(), location.getLongitude(), c.getDouble(1), c.getDouble(2), distance);
			if (distance[0] <= c.getDouble(3)
					&& !UserDatabase.queryHasResults(ctx, "SELECT rowid FROM triggeredGeofencedAlerts WHERE serverId = ?", new String[] { c.getString(0) })) {
				ContentValues values = new ContentValues();
				values.put("serverId", c.getString(0));
				values.put("triggerDate", new Date().getTime());
				UserDatabase.getDatabase(ctx).insert("triggeredGeofencedAlerts", null, values);
				triggered = true;
			}
		}
		c.close();
		if (triggered) {
			ScreenRenderer.reloadDashboard(ctx);
		}
	}

	/**
	 * A notification builder on the app's alert channel (made where the system has channels).
	 */
	public static Notification.Builder notificationBuilder(Context ctx) {
		if (Build.VERSION.SDK_INT < 26) {
			return new Notification.Builder(ctx);
		}
		((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
				new NotificationChannel("alerts", SyncEngine.localizeString(ctx, "Alerts", "Alerts", "Alerts"), NotificationManager.IMPORTANCE_DEFAULT));
		return new Notification.Builder(ctx, "alerts");
	}

	private static Alert first(ArrayList<Alert> alerts) {
		return alerts.isEmpty() ? null : alerts.get(0);
	}

	private static ArrayList<Alert> alerts(Context ctx, String type, String where, String[] args) {
		if ("beaconAlert".equals(type)) {
			return triggeredAlerts(ctx, "triggeredBeaconAlerts", where, args);
		}
		if ("geofencedAlert".equals(type)) {
			return triggeredAlerts(ctx, "triggeredGeofencedAlerts", where, args);
		}
		return conferenceAlerts(ctx, where, args);
	}

	private static ArrayList<Alert> conferenceAlerts(Context ctx, String where, String[] args) {
		HashSet<String> read = new HashSet<String>();
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT alertServerId FROM userReadAlerts WHERE read = 1", null);
		while (c.moveToNext()) {
			read.add(c.getString(0));
		}
		c.close();
		ArrayList<Alert> alerts = new ArrayList<Alert>();
		c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid, serverId, status, description, date, fromExhibitorId FROM conferenceAlerts WHERE " + where, args);
		while (c.moveToNext()) {
			ConferenceAlert alert = new ConferenceAlert();
			alert.rowId = c.getLong(0);
			alert.serverId = c.getString(1);
			alert.title = c.getString(2);
			alert.description = c.getString(3);
			alert.date = new Date(c.getLong(4) * 1000);
			alert.fromExhibitorId = c.getString(5);
			alert.read = read.contains(alert.serverId);
			alerts.add(alert);
		}
		c.close();
		return alerts;
	}

	/**
	 * The triggers in table (latest first), each with the alert's text: a beacon alert's from its
	 * decrypted row, a geofenced alert's from geofencedAlerts. Triggers of alerts no longer in the
	 * show are left out.
	 */
	private static ArrayList<Alert> triggeredAlerts(Context ctx, String table, String where, String[] args) {
		ArrayList<Alert> alerts = new ArrayList<Alert>();
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid, serverId, triggerDate, read FROM " + table
				+ (where != null ? " WHERE " + where : "") + " ORDER BY triggerDate DESC", args);
		while (c.moveToNext()) {
			Alert alert;
			if (table.equals("triggeredBeaconAlerts")) {
				alert = copy(IBeaconManger.getBeaconAlert(ctx, c.getString(1)));
			} else {
				alert = geofencedAlert(ctx, c.getString(1));
			}
			if (alert != null) {
				alert.rowId = c.getLong(0);
				alert.serverId = c.getString(1);
				alert.date = new Date(c.getLong(2));
				alert.read = c.getInt(3) == 1;
				alerts.add(alert);
			}
		}
		c.close();
		return alerts;
	}

	private static GeofencedAlert geofencedAlert(Context ctx, String serverId) {
		GeofencedAlert alert = null;
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT title, description FROM geofencedAlerts WHERE serverId = ?", new String[] { serverId });
		if (c.moveToFirst()) {
			alert = new GeofencedAlert();
			alert.title = c.getString(0);
			alert.description = c.getString(1);
		}
		c.close();
		return alert;
	}

	/**
	 * A copy of a cached beacon alert, for one of its triggers.
	 */
	private static IBeaconAlert copy(IBeaconAlert from) {
		if (from == null) {
			return null;
		}
		IBeaconAlert alert = new IBeaconAlert();
		alert.title = from.title;
		alert.description = from.description;
		alert.exhibitorId = from.exhibitorId;
		return alert;
	}
}
