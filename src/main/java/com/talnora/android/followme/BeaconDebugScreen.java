/*
 * Provides a debug screen that ranges every beacon IBeaconManger knows about and lists those
 * detected. onCreate registers a parser for the configured layout and binds to the BeaconManager.
 * When the service connects, ranging starts for one Region per stored beacon, and regionsMap links
 * each region back to its stored record. Each range callback keeps a detected beacon for the
 * region, stamps the record's lastDetected, and rebuilds the list on the UI thread. Lifecycle
 * methods stop ranging on stop and restart it on start. They also toggle background mode on pause
 * and resume, and unbind on destroy.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.IBeacon;
import com.talnora.android.followme.npe.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class BeaconDebugScreen extends ActionBarActivity implements BeaconConsumer {
	protected static final String TAG = "RangingActivity";
	private BeaconManager beaconManager;
	/**
	 * Holds the regions that are ranging, in the order of the stored beacons. It is null until the
	 * service connects, and the lifecycle methods check for that.
	 */
	List<Region> regionsList;
	List<IBeacon> showBeaconsList;
	HashMap<Region, IBeacon> regionsMap;
	/**
	 * Entries are never removed when a region reports no beacons, so a beacon that has been seen
	 * once stays in the list.
	 */
	HashMap<Region, Beacon> beaconsMap;
	/**
	 * hh is a 12-hour clock with no AM/PM marker, so one in the morning and one in the afternoon
	 * look the same.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss");
	TextView empty;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		beaconManager = BeaconManager.getInstanceForApplication(this);
		setContentView(R.layout.generic_list_with_search);
		// The parser for the resource layout is added before bind, so beacons in that format are
		// decoded from the first scan.
		beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(getString(R.string.beacon_layout)));
		beaconManager.bind(this);
		BeaconManager.setDebug(true);

		getSupportActionBar().setTitle("Beacon Debug");
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		showBeaconsList = IBeaconManger.getAllBeacons(this);
		findViewById(R.id.searchText).setVisibility(View.GONE);
		
		empty = (TextView) findViewById(android.R.id.empty);
		empty.setText("No Beacons in range");
	}

	@Override
	public void onBeaconServiceConnect() {
		regionsList = new ArrayList<Region>();
		regionsMap = new HashMap<Region, IBeacon>();
		for (IBeacon b : showBeaconsList) {
			// A region that fails to start is logged and skipped. It never enters regionsList, so
			// it is never shown.
			try {
				Region r = b.getRegion();
				beaconManager.startRangingBeaconsInRegion(r);
				regionsList.add(r);
				regionsMap.put(r, b);
			} catch (RemoteException e) {
				e.printStackTrace();
				Log.d("debug", "Error starting ranging for " + b.name + " ERROR: " + e.getMessage());
			}
		}
		beaconsMap = new HashMap<Region, Beacon>();
		beaconManager.setRangeNotifier(new RangeNotifier() {
			@Override
			public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
				if (beacons.size() > 0) {
					// Only the first beacon in the collection is kept, so a region matching
					// several beacons shows just one.
					Beacon b = beacons.iterator().next();
					beaconsMap.put(region, b);
					IBeacon ib = regionsMap.get(region);
					ib.lastDetected = new Date();
					regionsMap.put(region, ib);
				}
				// Runs on every callback, including empty ones, so the list is rebuilt on each
				// ranging cycle.
				updateBeaconsListView();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Ranging that onStop stopped starts again on return; on the first start regionsList is
		// still null and onBeaconServiceConnect starts it.
		if (beaconManager != null && regionsList != null) {
			for (Region r : regionsList) {
				try {
					beaconManager.startRangingBeaconsInRegion(r);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (beaconManager != null && regionsList != null) {
			for (Region r : regionsList) {
				try {
					beaconManager.stopRangingBeaconsInRegion(r);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		FMApplication.activityStopped(this);
	}

	private void updateBeaconsListView() {
		final ListView lv = (ListView) findViewById(android.R.id.list);
		final ListAdapter adapter = new BeaconAdapter();
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Reads the first visible position before swapping in the new adapter and restores
				// it afterwards, so a rebuild does not scroll back to the top.
				int index = lv.getFirstVisiblePosition();
				lv.setAdapter(adapter);
				lv.setSelectionFromTop(index, 0);
				// The empty-state text is shown or hidden by hand from the adapter count.
				if(adapter.getCount() > 0){
					empty.setVisibility(View.GONE);
				}else{
					empty.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// regionsList stays null if the service never connected, in which case there is nothing to
		// stop.
		if (regionsList != null) {
			for (Region r : regionsList) {
				try {
					beaconManager.stopRangingBeaconsInRegion(r);
				} catch (RemoteException e) {
					e.printStackTrace();
					Log.d("debug", "Unable to stop Raning " + r.getUniqueId());
				}
			}
		}

		beaconManager.unbind(this);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// While the screen is not in front, the library uses its background scan settings;
		// onResume switches them back.
		if (beaconManager.isBound(this))
			beaconManager.setBackgroundMode(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (beaconManager.isBound(this))
			beaconManager.setBackgroundMode(false);
		FMApplication.activityResumed(this, true);
		SplashScreen.handleResume(this);
	}

	private class BeaconAdapter extends BaseAdapter {
		private ArrayList<IBeacon> beaconsList = new ArrayList<IBeacon>();

		/**
		 * Snapshots only the regions that already have a detected beacon, in regionsList order. It
		 * attaches that beacon to the stored record so getView can read both.
		 */
		public BeaconAdapter() {
			for (Region r : regionsList) {
				Beacon b = beaconsMap.get(r);
				if (b != null) {
					IBeacon showBeacon = regionsMap.get(r);
					showBeacon.beacon = b;
					beaconsList.add(showBeacon);
				}
			}
		}

		@Override
		public int getCount() {
			return beaconsList.size();
		}

		@Override
		public Object getItem(int position) {
			return beaconsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the RSSI, so ids change between rebuilds and two rows can share one.
			return beaconsList.get(position).beacon.getRssi();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				// Rows are inflated without a parent and reused through convertView, so every
				// field is set again on each call.
				view = LayoutInflater.from(BeaconDebugScreen.this).inflate(R.layout.beacon_debug_row, null);
			}
			IBeacon showBeacon = beaconsList.get(position);
			Beacon beacon = showBeacon.beacon;
			TextView tv1 = (TextView) view.findViewById(R.id.tv_1);
			tv1.setText("UUID: " + beacon.getId1());
			TextView tv16 = (TextView) view.findViewById(R.id.tv_16);
			tv16.setText("ServerId: " + showBeacon.serverId);
			TextView tv2 = (TextView) view.findViewById(R.id.tv_2);
			tv2.setText("Max: " + beacon.getId2());
			TextView tv3 = (TextView) view.findViewById(R.id.tv_3);
			tv3.setText("Min: " + beacon.getId3());
			TextView tv4 = (TextView) view.findViewById(R.id.tv_4);
			tv4.setText("Name: " + showBeacon.name);
			TextView tv11 = (TextView) view.findViewById(R.id.tv_11);
			tv11.setText("Physical label: " + showBeacon.physicalLabel);
			TextView tv12 = (TextView) view.findViewById(R.id.tv_12);
			tv12.setText("Group name: " + showBeacon.groupName);
			TextView tv5 = (TextView) view.findViewById(R.id.tv_5);
			// Shows the range bucket IBeaconManger derives from the distance. The raw distance is
			// printed to four decimals with the default locale's separator.
			tv5.setText("Range:  " + IBeaconManger.getRange(beacon.getDistance()));
			TextView tv13 = (TextView) view.findViewById(R.id.tv_13);
			tv13.setText("Distance: " + String.format("%.4f", beacon.getDistance()) + " meters");
			TextView tv6 = (TextView) view.findViewById(R.id.tv_6);
			tv6.setText("Bluetooth Address: " + beacon.getBluetoothAddress());
			TextView tv7 = (TextView) view.findViewById(R.id.tv_7);
			tv7.setText("Type code: " + beacon.getBeaconTypeCode());
			TextView tv8 = (TextView) view.findViewById(R.id.tv_8);
			tv8.setText("RSSI: " + beacon.getRssi());
			TextView tv9 = (TextView) view.findViewById(R.id.tv_9);
			tv9.setText("TxPower: " + beacon.getTxPower());
			TextView tv10 = (TextView) view.findViewById(R.id.tv_10);
			tv10.setText("Last detected: " + dateFormat.format(showBeacon.lastDetected));
			TextView tv14 = (TextView) view.findViewById(R.id.tv_14);
			tv14.setText("Deleted: "+ showBeacon.deleted);
			TextView tv15 = (TextView) view.findViewById(R.id.tv_15);
			tv15.setText("Activated: " + showBeacon.activated);
			return view;
		}
	}

}
