package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.Context;
import android.database.Cursor;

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
