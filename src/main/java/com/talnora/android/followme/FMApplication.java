package com.talnora.android.followme;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/**
 * The application: beacon monitoring, foreground/background tracking of the screens, and
 * error reporting.
 */
public class FMApplication extends Application {

	public static void startMonitoringBeacons(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void stopMonitoringBeacons(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void activityResumed(Activity activity, boolean arg) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void activityStopped(Activity activity) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void updateRollbarCustomData(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void handleSilentException(Throwable t) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static boolean isIntentAvailable(Context ctx, String action) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void disableStrictMode() {
		throw new UnsupportedOperationException("SKELETON");
	}
}
