package com.talnora.android.followme;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.StrictMode;
import android.util.Log;

import java.util.List;

/**
 * The application: beacon monitoring, foreground/background tracking of the screens, and
 * error reporting.
 */
public class FMApplication extends Application {

	private static final String TAG = "FMApplication";
	private static Activity resumedActivity;

	public static void startMonitoringBeacons(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void stopMonitoringBeacons(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	/**
	 * Called by each screen as it comes to the front; with foreground false it takes no part in
	 * the background check.
	 */
	public static void activityResumed(Activity activity, boolean foreground) {
		if (foreground) {
			resumedActivity = activity;
		}
	}

	/**
	 * When the screen in front stops and no other has come up, the app went to the background:
	 * the sponsor interstitial is queued for the return (SplashScreen.handleResume). A screen
	 * closing is no trip to the background.
	 */
	public static void activityStopped(Activity activity) {
		if (resumedActivity == activity) {
			resumedActivity = null;
			if (!activity.isFinishing() && isShowChosen(activity)) {
				SplashScreen.Queue.enqueue(activity);
			}
		}
	}

	static boolean isShowChosen(Context ctx) {
		String abbreviation = SyncEngine.abbreviation(ctx);
		return abbreviation != null && abbreviation.length() > 0;
	}

	/**
	 * Crash reporting is an outside service that is not connected; the call is only logged.
	 */
	public static void updateRollbarCustomData(Context ctx) {
		Log.i(TAG, "crash report data not sent: no crash reporting service");
	}

	public static void handleSilentException(Throwable t) {
		Log.w(TAG, "handled exception", t);
	}

	public static boolean isIntentAvailable(Context ctx, String action) {
		List<ResolveInfo> list = ctx.getPackageManager().queryIntentActivities(new Intent(action),
				PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * For screens that read files or the database on the main thread.
	 */
	public static void disableStrictMode() {
		StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
	}
}
