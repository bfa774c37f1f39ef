package com.talnora.android.followme;

import java.util.HashMap;

/**
 * The show list of a group build (sections Featured/Current/Installed/Upcoming/Past).
 */
public class Shell extends TimedDualPaneActivity {

	public static HashMap<String, String> listColors;

	public static boolean isActivityRunning() {
		throw new UnsupportedOperationException("SKELETON");
	}
}
