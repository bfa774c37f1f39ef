package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.Context;

/**
 * Exhibitor lead retrieval: the scanner settings and the leads survey.
 */
public class Leads {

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

	public static String getExhibitorLeadSurvey(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
