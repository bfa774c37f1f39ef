package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.Context;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Exhibitor lead retrieval: the list of the leads captured on this device (user table leads,
 * newest first; a lead opens LeadDetail), the scanner settings and the leads survey.
 */
public class Leads extends Friends {

	public Leads() {
		title = "Leads";
		emptyKey = "noLeads";
		emptyText = "No %%leads%% captured yet.";
		query = "SELECT rowId AS _id, firstName || ' ' || lastName || coalesce(', ' || company, '') AS title FROM leads ORDER BY date DESC";
		detail = LeadDetail.class;
		syncFriends = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(SyncEngine.localizeString(this, "Scan Badge"));
		return true;
	}

	/**
	 * Scan Badge takes the badge number (this device's stand-in for a barcode scanner) and
	 * captures that attendee as a lead.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (!item.getTitle().equals(SyncEngine.localizeString(this, "Scan Badge")))
			return super.onOptionsItemSelected(item);
		final EditText badge = new EditText(this);
		new AlertDialog.Builder(this).setTitle(item.getTitle()).setView(badge)
				.setPositiveButton(SyncEngine.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new CaptureLead().execute(badge.getText().toString().trim());
					}
				})
				.setNegativeButton(SyncEngine.localizeString(this, "Cancel"), null).show();
		return true;
	}

	/**
	 * Asks the server for the badge's attendee and keeps it in leads, once per badge.
	 */
	private class CaptureLead extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... badge) {
			try {
				JSONObject lead = new JSONObject(SyncEngine.http(SyncEngine.showUrl(Leads.this, SyncEngine.abbreviation(Leads.this),
						"lead?badge=" + Uri.encode(badge[0]) + "&" + SyncEngine.deviceQuery(Leads.this)), null));
				if (UserDatabase.queryHasResults(Leads.this, "SELECT rowid FROM leads WHERE badgeId = ?", new String[] { lead.getString("badge") }))
					return true;
				ContentValues values = new ContentValues();
				String[] fields = { "badge", "badgeId", "first_name", "firstName", "last_name", "lastName", "title", "title",
						"company", "company", "phone", "phone", "email", "email" };
				for (int i = 0; i < fields.length; i += 2)
					values.put(fields[i + 1], lead.isNull(fields[i]) ? null : lead.getString(fields[i]));
				values.put("date", System.currentTimeMillis() / 1000);
				UserDatabase.getDatabase(Leads.this).insert("leads", null, values);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean captured) {
			if (!captured)
				Toast.makeText(Leads.this, SyncEngine.localizeString(Leads.this, "leadNotFound", "This badge could not be read."), Toast.LENGTH_SHORT).show();
			syncDone();
		}
	}

	/**
	 * The lead scanning device's settings: whether handouts may be downloaded on it (Prefs
	 * leadsPreventDownload, read by SyncEngine.leadsPreventDownload).
	 */
	public static void showScannerSettings(Activity activity) {
		final SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
		new AlertDialog.Builder(activity)
				.setTitle(SyncEngine.localizeString(activity, "Lead Scanner Settings"))
				.setMultiChoiceItems(new String[] { SyncEngine.localizeString(activity, "Prevent Handout Downloads") },
						new boolean[] { SyncEngine.leadsPreventDownload(activity) }, new DialogInterface.OnMultiChoiceClickListener() {
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								prefs.edit().putBoolean("leadsPreventDownload", isChecked).commit();
							}
						})
				.setPositiveButton(SyncEngine.localizeString(activity, "OK"), null)
				.show();
	}

	/**
	 * The lead survey of the exhibitor this device scans for (its hidden attribute
	 * lead_survey_id), or null when it has none.
	 */
	public static String getExhibitorLeadSurvey(Context ctx) {
		String exhibitor = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getString("linkedStaffExhibitorId", "");
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT a.value FROM exhibitorAttributes a, exhibitors e WHERE a.exhibitorId = e.rowid "
				+ "AND e.serverId = ? AND a.name = 'lead_survey_id' AND length(a.value) > 0", new String[] { exhibitor });
		String survey = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return survey;
	}
}
