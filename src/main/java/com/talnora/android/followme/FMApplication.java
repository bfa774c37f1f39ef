package com.talnora.android.followme;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.RemoteException;
import android.os.StrictMode;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;

/**
 * The application: beacon monitoring, foreground/background tracking of the screens, and
 * error reporting.
 */
public class FMApplication extends Application {

	private static final String TAG = "FMApplication";
	private static Activity resumedActivity;

	/**
	 * Monitors the regions of the show's beacons (IBeaconManger.getRegionsList) with the altbeacon
	 * library, when a show is installed, IBeaconManger.shouldStartBeaconMonitoring allows it and it
	 * is not running yet:
	 * entering a region triggers its alerts, leaving it is recorded. The monitor is the library's
	 * consumer and notifier at once, so stopMonitoringBeacons finds it among the notifiers.
	 */
	public static void startMonitoringBeacons(Context ctx) {
		final Context app = ctx.getApplicationContext();
		if (!FMDatabase.isValidDatabase(app) || !IBeaconManger.shouldStartBeaconMonitoring(app)) {
			return;
		}
		final BeaconManager manager = BeaconManager.getInstanceForApplication(app);
		for (MonitorNotifier n : manager.getMonitoringNotifiers()) {
			if (n instanceof BeaconConsumer) {
				return;
			}
		}
		BeaconParser iBeacon = new BeaconParser().setBeaconLayout(app.getString(com.talnora.android.followme.npe.R.string.beacon_layout));
		boolean known = false;
		for (BeaconParser p : manager.getBeaconParsers()) {
			known |= iBeacon.getMatchingBeaconTypeCode().equals(p.getMatchingBeaconTypeCode());
		}
		if (!known) {
			manager.getBeaconParsers().add(iBeacon);
		}
		class Monitor implements MonitorNotifier, BeaconConsumer {
			public void didEnterRegion(Region region) {
				IBeaconManger.handleRegionEntrySync(app, null, region);
			}

			public void didExitRegion(Region region) {
				IBeaconManger.handleRegionExitSync(app, null, region);
			}

			public void didDetermineStateForRegion(int state, Region region) {
			}

			public void onBeaconServiceConnect() {
				IBeaconManger.getRegionsListSync(app, new IBeaconManger.IBeaconRegionsListener() {
					public void gotRegionsList(ArrayList<Region> regionsList) {
						for (Region r : regionsList) {
							try {
								manager.startMonitoringBeaconsInRegion(r);
							} catch (RemoteException e) {
								handleSilentException(e);
							}
						}
					}
				});
			}

			public Context getApplicationContext() {
				return app;
			}

			public void unbindService(ServiceConnection connection) {
				app.unbindService(connection);
			}

			public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
				return app.bindService(intent, connection, flags);
			}
		}
		Monitor monitor = new Monitor();
		manager.addMonitorNotifier(monitor);
		manager.bind(monitor);
	}

	/**
	 * Stops the monitoring startMonitoringBeacons began; the beacons count as left.
	 */
	public static void stopMonitoringBeacons(Context ctx) {
		BeaconManager manager = BeaconManager.getInstanceForApplication(ctx.getApplicationContext());
		for (MonitorNotifier n : new ArrayList<MonitorNotifier>(manager.getMonitoringNotifiers())) {
			if (n instanceof BeaconConsumer) {
				for (Region r : new ArrayList<Region>(manager.getMonitoredRegions())) {
					try {
						manager.stopMonitoringBeaconsInRegion(r);
					} catch (RemoteException e) {
						handleSilentException(e);
					}
				}
				manager.removeMonitoreNotifier(n);
				manager.unbind((BeaconConsumer) n);
				IBeaconManger.exitAllRegionsSync(ctx);
			}
		}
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
