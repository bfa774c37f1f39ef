/*
 * Posts a system notification for the newest alert that SyncEngine returns, and does nothing when
 * there is none. Tapping it opens LaunchScreen with force_sync set.
 */
package com.talnora.android.followme;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.talnora.android.followme.npe.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertService extends IntentService {

	public AlertService() {
		super("Follow Me Alerter");
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onHandleIntent(Intent intent) {
		JSONObject alert = SyncEngine.getNewestAlert(this);
		
		if (alert != null) {
			try {
				// This Notification only carries the icon, ticker and time into the builder below;
				// its time is 5 seconds past now.
				Notification notification = new Notification(R.drawable.icon, "New Alert from " + getString(R.string.app_name), System.currentTimeMillis() + 5000);
				NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
				Intent i = new Intent(this, LaunchScreen.class);
				i.putExtra("force_sync", true);
				
				notification = AlertConveniences.notificationBuilder(this).setSmallIcon(notification.icon).setTicker(notification.tickerText).setWhen(notification.when).setContentTitle(alert.getString("title")).setContentText(alert.getString("description"))
	                            .setContentIntent(PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build();
				// These overwrite the builder's defaults and flags, so the notification uses all
				// default alerts and is removed when tapped.
				notification.defaults =  Notification.DEFAULT_ALL;
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				
				// Id 0 means each new alert replaces the previous notification. A missing title or
				// description throws JSONException and no notification is posted.
				manager.notify(0, notification);
			} catch (JSONException e) {}
		}
	}

}
