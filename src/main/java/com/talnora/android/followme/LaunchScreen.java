package com.talnora.android.followme;

import android.content.Context;

/**
 * The launcher: opens the show list of a group build, or syncs the chosen show and opens its
 * dashboard.
 */
public class LaunchScreen extends TimedDualPaneActivity {

	public static boolean hasLegacySponsorLaunch(Context ctx, boolean arg) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
