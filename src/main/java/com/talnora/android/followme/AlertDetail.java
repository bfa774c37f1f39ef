/*
 * Shows one alert on a template-driven screen. Once the base class hands over the template in
 * gotTemplate, ParseAlert loads the alert in the background by server id or row id. It fills the
 * TITLE, DATE, TEXT and optional exhibitor attribute blocks and marks the alert read. Its
 * onPostExecute then calls finishParsingTemplate. handleAlertAction builds the Intent this screen
 * expects from link parameters.
 */
package com.talnora.android.followme;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;

import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.DataTypes.ConferenceAlert;
import com.talnora.android.followme.DataTypes.IBeaconAlert;
import com.talnora.android.followme.Template.Template;

import java.text.SimpleDateFormat;
import java.util.HashMap;

public class AlertDetail extends FMTemplateTheme {
	
	public final static String CAPTION_CONTEXT = "Alerts";
	private Alert alert;
	private boolean fromNotification;
	private String language;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "alert", CAPTION_CONTEXT);
	}

	
	@Override
	public void gotTemplate(Template template) {
		// tpl must be set before ParseAlert starts, because the background step assigns into it.
		tpl = template;
		new ParseAlert().execute();
	}
	
	private class ParseAlert extends AsyncTask<Void, Void, Void> {

		@SuppressLint("SimpleDateFormat")
		@Override
		protected Void doInBackground(Void... params) {
			final String abTitle = SyncEngine.localizeString(context, "Alert", "Alert", CAPTION_CONTEXT);
			
			// The action bar title is set through runOnUiThread because this code runs on the
			// background thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					actionBar.setTitle(abTitle);
				}
			});
			
			Bundle b = getIntent().getExtras();
			String type = b.getString("type");
			if (type == null) type = "conferenceAlert";
			// A server id takes precedence over a row id; handleAlertAction always supplies
			// "serverid".
			if (b.containsKey("serverid")) {
				alert = AlertConveniences.getAlert(context, b.getString("serverid"), type);
			} else {
				alert = AlertConveniences.getAlert(context, b.getLong("id"), type);
			}
			
			String alertType = AlertConveniences.getAlertType(alert);
			fromNotification = b.getBoolean("fromNotification", false);	
			
			SharedPreferences prefs = ShellUtils.getSharedPreferences(context, "Prefs", Context.MODE_PRIVATE);
			language = prefs.getString("language", null);
			
			if (alertType.equals("beaconAlert")) {
				setTimedAction("iBeacon Alert Opened");
				setTimedId(alert.serverId);
				
			} else {
				setTimedAction("Alert Detail");
	        	setTimedId(alert.serverId);
			}
			
			SimpleDateFormat format;
			// The pattern comes from localization and is picked by the device's 24-hour setting.
			// The quoted '<br>' puts an HTML line break between day and time. It is formatted in
			// the conference time zone from FMDatabase.
			if (DateFormat.is24HourFormat(context)) {
				format = new SimpleDateFormat(SyncEngine.localizeString(context, "dateTimeFormatString24", "'Sent at' EEEE MMM d '<br>' 'at' HH:mm", CAPTION_CONTEXT));
			} else {
				format = new SimpleDateFormat(SyncEngine.localizeString(context, "dateTimeFormatString", "'Sent at' EEEE MMM d '<br>' 'at' h:mm a", CAPTION_CONTEXT));
			}
			format.setTimeZone(FMDatabase.getTimeZone(context));

			tpl.assign("TITLE", alert.title);
			tpl.assign("DATE", format.format(alert.date));
			boolean hasAttributes = false;
			if (alert.description != null && alert.description.length() > 0) {
				tpl.assign("TEXT", Utils.convertPlainTextToHtml(context, alert.description, 6));
			} else {
				tpl.assign("TEXT", "");
			}
			
			if (alertType.equals("conferenceAlert")) {
				// Conference alerts refer to their exhibitor by rowId, while beacon alerts below
				// use the exhibitor's serverId.
				if (((ConferenceAlert)alert).fromExhibitorId != null) {
		        	Cursor exhibitor = FMDatabase.getDatabase(context).rawQuery("SELECT name, serverId FROM exhibitors WHERE rowId = ?", 
		        			new String[] { ((ConferenceAlert)alert).fromExhibitorId });
		        	
		        	if (exhibitor.moveToFirst()) {
		        		tpl.assign("ATTRNAME", SyncEngine.localizeString(context, "Exhibitor", "Exhibitor", "Exhibitors"));
		        		tpl.assign("ATTRSRC", SyncEngine.urlscheme(context) + "://exhibitor?exhibitor=" + exhibitor.getString(1));
		        		tpl.assign("ATTRVALUE", Utils.getExhibitorTranslation(context, "name", exhibitor.getString(0), language, ((ConferenceAlert)alert).fromExhibitorId));
		        		tpl.parse("main.attributes.attribute");
		        		hasAttributes = true;
		        		setTimedSubId(exhibitor.getString(1));
		        	}
		        	exhibitor.close();
				}
			} else if (alertType.equals("beaconAlert")) {
				// When not opened from a notification, cancels the notification whose id is the
				// alert time in milliseconds cast to int (its low 32 bits). When opened from one,
				// the dashboard is reloaded instead.
				if (fromNotification == false) {
		        	if(Context.NOTIFICATION_SERVICE != null) {
			              NotificationManager nMgr = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			              nMgr.cancel((int) alert.date.getTime());
				    }
				} else {
					ScreenRenderer.reloadDashboard(context);
				}
				
				
				if (((IBeaconAlert)alert).exhibitorId != null) {
		        	Cursor exhibitor = FMDatabase.getDatabase(context).rawQuery("SELECT name, serverId, rowId FROM exhibitors WHERE serverId = ?", 
		        			new String[] { ((IBeaconAlert)alert).exhibitorId });
		        	
		        	if (exhibitor.moveToFirst()) {
		        		tpl.assign("ATTRNAME", SyncEngine.localizeString(context, "Exhibitor", "Exhibitor", "Exhibitors"));
		        		tpl.assign("ATTRSRC", SyncEngine.urlscheme(context) + "://exhibitor?exhibitor=" + exhibitor.getString(1));
		        		tpl.assign("ATTRVALUE", Utils.getExhibitorTranslation(context, "name", exhibitor.getString(0),language, exhibitor.getString(2)));
		        		tpl.parse("main.attributes.attribute");
		        		hasAttributes = true;
		        		setTimedSubId(exhibitor.getString(1));
		        	}
		        	exhibitor.close();
				}
			}
			// The outer attributes block is parsed only when at least one attribute row was
			// parsed.
			if (hasAttributes) tpl.parse("main.attributes");
			
			// Marks the alert read only once and queues a dashboard refresh.
			if (!alert.read) {
				alert.markAsRead(context);
				ScreenRenderer.queueDashboardRefresh(context);
			}
			return null;
		}
		
		@Override
		public void onPostExecute(Void v) {
			finishParsingTemplate();
		}
	}
	
	public static Intent handleAlertAction(Context ctx, HashMap<String, String> parameters) {
		// When the parameters have no "type", the Intent defaults to "conferenceAlert", matching
		// ParseAlert's default.
		Intent i = new Intent(ctx, AlertDetail.class);
		i.putExtra("serverid", parameters.get("alert"));
		if (parameters.containsKey("type")) {
			i.putExtra("type", parameters.get("type"));
		} else {
			i.putExtra("type", "conferenceAlert");
		}
		return i;
	}
}
