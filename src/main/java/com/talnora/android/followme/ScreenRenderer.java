package com.talnora.android.followme;

import android.content.Context;

/**
 * Renders a screen of the show (extra name, e.g. "dashboard") from the show database.
 */
public class ScreenRenderer extends TimedDualPaneActivity {

	public static void reloadDashboard(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void queueDashboardRefresh(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
