package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;

/**
 * Exhibitor lead retrieval: the scanner settings and the leads survey.
 */
public class Leads {

	public static void showScannerSettings(Activity activity) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static String getExhibitorLeadSurvey(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
