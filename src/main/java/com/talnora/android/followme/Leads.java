package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;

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

	public static void showScannerSettings(Activity activity) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static String getExhibitorLeadSurvey(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
