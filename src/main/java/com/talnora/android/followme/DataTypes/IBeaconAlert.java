package com.talnora.android.followme.DataTypes;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.talnora.android.followme.AlertConveniences;
import com.talnora.android.followme.AlertDetail;
import com.talnora.android.followme.IBeaconManger;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.npe.R;

import java.util.Date;

/**
 * An alert attached to a beacon, triggered when the device comes near it. Once triggered, date is
 * the trigger time and rowId the row of the user's triggeredBeaconAlerts.
 */
public class IBeaconAlert extends Alert {
	public String beaconServerId;
	public String externalId;
	public String exhibitorId;
	public String groupName;
	public String triggerDistance;
	public String extendedAttributes;
	public String actionUrl;
	public int repeatDuration;
	public int minutesLong;
	public boolean deleted;
	public Date startTime;
	public Date endTime;

	/**
	 * Records the alert as triggered now and posts it as a notification that opens AlertDetail
	 * (its id is the trigger time in ms cut to an int, as AlertDetail cancels it). Nothing happens
	 * outside the alert's start and end time, or when it was triggered before: an alert fires once,
	 * or again after repeatDuration minutes.
	 */
	public void triggerAlert(Context ctx) {
		Date now = new Date();
		if ((startTime != null && now.before(startTime)) || (endTime != null && now.after(endTime))) {
			return;
		}
		synchronized (IBeaconAlert.class) {
			Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT max(triggerDate) FROM triggeredBeaconAlerts WHERE serverId = ?", new String[] { serverId });
			c.moveToFirst();
			boolean due = c.isNull(0) || (repeatDuration > 0 && now.getTime() - c.getLong(0) >= repeatDuration * 60000L);
			c.close();
			if (!due) {
				return;
			}
			date = IBeaconManger.triggerBeaconAlert(ctx, serverId);
		}
		read = false;
		int id = (int) date.getTime();
		Intent i = new Intent(ctx, AlertDetail.class).putExtra("serverid", serverId).putExtra("type", "beaconAlert").putExtra("fromNotification", true);
		Notification n = AlertConveniences.notificationBuilder(ctx).setSmallIcon(R.drawable.icon).setContentTitle(title).setContentText(description)
				.setWhen(date.getTime()).setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL)
				.setContentIntent(PendingIntent.getActivity(ctx, id, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build();
		((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, n);
	}

	@Override
	public void markAsRead(Context ctx) {
		UserDatabase.getDatabase(ctx).execSQL("UPDATE triggeredBeaconAlerts SET read = 1 WHERE serverId = ? AND triggerDate = ?",
				new Object[] { serverId, date.getTime() });
		read = true;
	}
}
