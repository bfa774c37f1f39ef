// Stand-in for the Bluetooth radio (a device) and the altbeacon scanning service that drives it
// (org.altbeacon.beacon.service.BeaconService), which need one. A bind to BeaconService gets
// getBinder(), so the real BeaconManager talks to it; for the iBeacons in range it hands region
// entries and exits and ranged beacons to the app's notifiers as the library's
// BeaconIntentProcessor would (off the main thread), once per change instead of every scan cycle.
// Beacons in range: the environment variable BEACONS or setBeaconsInRange, "uuid:major:minor[:rssi]"
// separated by blanks or commas.
package com.talnora.android.followme;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.altbeacon.beacon.service.BeaconService;
import org.altbeacon.beacon.service.MonitoringStatus;
import org.altbeacon.beacon.service.StartRMData;

public class BeaconRadio extends Handler {
	private static final Long IBEACON_TYPE = 0x0215L;
	private static BeaconRadio radio;

	private final Context ctx;
	private final ArrayList<Beacon> inRange = new ArrayList<Beacon>();
	private final LinkedHashSet<Region> monitored = new LinkedHashSet<Region>(), ranged = new LinkedHashSet<Region>(), inside = new LinkedHashSet<Region>();

	private BeaconRadio(Context ctx) {
		super(Looper.getMainLooper());
		this.ctx = ctx.getApplicationContext();
		// the service's distance model (the library's default device)
		Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992));
		setBeaconsInRange(System.getenv("BEACONS"));
	}

	/** The radio of the application ctx belongs to. */
	public static synchronized BeaconRadio get(Context ctx) {
		if (radio == null || radio.ctx != ctx.getApplicationContext()) {
			radio = new BeaconRadio(ctx);
		}
		return radio;
	}

	/** What a bind to BeaconService returns. */
	public IBinder getBinder() {
		return new Messenger(this).getBinder();
	}

	public void setBeaconsInRange(String beacons) {
		inRange.clear();
		for (String b : (beacons == null ? "" : beacons).trim().split("[\\s,]+")) {
			if (b.length() > 0) {
				String[] f = b.split(":");
				inRange.add(new Beacon.Builder().setId1(f[0]).setId2(f[1]).setId3(f[2]).setRssi(f.length > 3 ? Integer.parseInt(f[3]) : -60)
						.setTxPower(-59).setBeaconTypeCode(IBEACON_TYPE.intValue()).setManufacturer(0x004c)
						.setBluetoothAddress(String.format("00:1A:7D:DA:71:%02X", inRange.size())).build());
			}
		}
		scan();
	}

	@Override
	public void handleMessage(Message msg) {
		Region region = ((StartRMData) msg.obj).getRegionData();
		if (msg.what == BeaconService.MSG_START_RANGING) {
			ranged.add(region);
		} else if (msg.what == BeaconService.MSG_STOP_RANGING) {
			ranged.remove(region);
		} else if (msg.what == BeaconService.MSG_START_MONITORING) {
			monitored.add(region);
			MonitoringStatus.getInstanceForApplication(ctx).addRegion(region, new org.altbeacon.beacon.service.Callback(ctx.getPackageName()));
		} else if (msg.what == BeaconService.MSG_STOP_MONITORING) {
			monitored.remove(region);
			inside.remove(region);
			MonitoringStatus.getInstanceForApplication(ctx).removeRegion(region);
		} else {
			return;
		}
		scan();
	}

	/**
	 * One scan: the monitored regions whose state changed, and the beacons of each ranged region,
	 * go to the notifiers. Only beacons a registered parser reads (the iBeacon layout) are seen.
	 */
	private void scan() {
		final BeaconManager manager = BeaconManager.getInstanceForApplication(ctx);
		boolean parsed = false;
		for (BeaconParser p : manager.getBeaconParsers()) {
			parsed |= IBEACON_TYPE.equals(p.getMatchingBeaconTypeCode());
		}
		final ArrayList<Beacon> seen = parsed ? new ArrayList<Beacon>(inRange) : new ArrayList<Beacon>();
		final ArrayList<Region> entered = new ArrayList<Region>(), exited = new ArrayList<Region>();
		for (Region r : monitored) {
			if (!matching(r, seen).isEmpty() != inside.contains(r)) {
				(inside.contains(r) ? exited : entered).add(r);
			}
		}
		inside.addAll(entered);
		inside.removeAll(exited);
		final ArrayList<Region> rangedNow = new ArrayList<Region>(ranged);
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			public void run() {
				for (MonitorNotifier n : manager.getMonitoringNotifiers()) {
					for (Region r : entered) {
						n.didDetermineStateForRegion(MonitorNotifier.INSIDE, r);
						n.didEnterRegion(r);
					}
					for (Region r : exited) {
						n.didDetermineStateForRegion(MonitorNotifier.OUTSIDE, r);
						n.didExitRegion(r);
					}
				}
				for (RangeNotifier n : manager.getRangingNotifiers()) {
					for (Region r : rangedNow) {
						n.didRangeBeaconsInRegion(matching(r, seen), r);
					}
				}
			}
		});
	}

	private static ArrayList<Beacon> matching(Region region, ArrayList<Beacon> seen) {
		ArrayList<Beacon> beacons = new ArrayList<Beacon>();
		for (Beacon b : seen) {
			if (region.matchesBeacon(b)) {
				beacons.add(b);
			}
		}
		return beacons;
	}
}
