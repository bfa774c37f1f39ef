/*
 * Drives the app's alert features through Robolectric on the medexpo show: geofenced, beacon and
 * conference alerts are triggered, listed, marked read, posted as notifications and opened in
 * their detail screen. Each test starts from setUp, which installs the show, starts Bluetooth for
 * the application and clears the beacon state that LibraryState says outlives a test's
 * application. Alerts are read back through AlertConveniences and IBeaconManger, so counts such as
 * unread depend on what earlier steps of the same test triggered or marked. StandInServer.settle()
 * comes after each action whose effect the next assertion reads.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.DataTypes.GeofencedAlert;
import com.talnora.android.followme.DataTypes.IBeacon;
import com.talnora.android.followme.host.Start;
import com.talnora.android.followme.host.WebViewShadow;
import com.talnora.android.followme.npe.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.MonitoringStatus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The alert jobs on the medexpo sample show (its database made from the stand-in server's schema and data).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewShadow.class)
public class AlertsJobsTest extends Fixtures {

	/**
	 * Beacon identifier used by every beacon string given to BeaconRadio, joined with further
	 * colon-separated parts such as ":100:2"; the debug screen shows it back after "UUID: ".
	 */
	static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

	@Before
	public void setUp() throws Exception {
		install("{\"time_zone\":\"America/New_York\",\"urlscheme\":\"medexpo\"}");
		Start.bluetooth((Application) ctx);
		// Runs before each test so none starts with a beacon client, monitoring status or cached
		// beacon alerts left by an earlier one.
		LibraryState.reset(ctx);
	}

	/** The beacon library's singletons and the app's beacon caches outlive a test's application. */
	static class LibraryState extends BeaconManager {
		/**
		 * No instance is created in this code; the constructor exists because BeaconManager needs
		 * one that takes a Context.
		 */
		private LibraryState(Context ctx) {
			super(ctx);
		}

		static void reset(Context ctx) {
			// Clearing the static client field reached from this nested class keeps the next test
			// from reusing an object made for the previous application.
			client = null;
			// The beacon library's stored monitoring status for this application is emptied, so a
			// region entered in one test is not already entered in the next.
			MonitoringStatus.getInstanceForApplication(ctx).clear();
			// The app's cached beacon alerts are reset last; rowsThatFailToDecryptAreLeftOut uses
			// the same call to reload after changing rows.
			IBeaconManger.resetBeaconAlerts(ctx);
		}
	}

	/**
	 * Settles first so the page is read after work started by setup has run, then returns the
	 * webview's HTML.
	 */
	static String page(Activity a) throws Exception {
		StandInServer.settle();
		return html(a.findViewById(R.id.webview));
	}

	/**
	 * Counts stored alerts whose read flag is false; with five alerts and one marked read it gives
	 * 4.
	 */
	static int unread(Context ctx) {
		int n = 0;
		for (Alert a : AlertConveniences.getAllAlerts(ctx)) {
			n += a.read ? 0 : 1;
		}
		return n;
	}

	@Test
	public void alertsListsEveryKindByDayAndMarksAllRead() throws Exception {
		// These coordinates lie in the outdoor area, so its geofenced alert is added for today
		// alongside the beacon alert bal-2.
		AlertConveniences.triggerGeofencedAlerts(ctx, location(42.3502, -71.0502));
		IBeaconManger.getBeaconAlert(ctx, "bal-2").triggerAlert(ctx);
		// alr-1 is read before the screen opens, so of the five alerts four start unread.
		AlertConveniences.getAlert(ctx, "alr-1", null).markAsRead(ctx);

		Alerts alerts = Robolectric.buildActivity(Alerts.class).setup().get();
		StandInServer.settle();
		ListView list = (ListView) alerts.findViewById(R.id.alertsList);
		List<String> rows = rows(list);
		assertEquals(rows.toString(), 8, rows.size());	// today: beacon, geofenced; yesterday: 2 alerts; the day before: 1
		assertTrue(rows.containsAll(Arrays.asList("Gloves and gowns", "Welcome to the Outdoor Area", "Live demo at Booth 101", "Room change", "Welcome to MedExpo")));
		assertEquals(4, unread(ctx));

		// The screen's handler is given an item carrying only the title "Mark All as Read";
		// nothing is marked until the confirmation dialog's positive button is pressed.
		RoboMenuItem item = new RoboMenuItem();
		item.setTitle("Mark All as Read");
		alerts.onOptionsItemSelected(item);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandInServer.settle();
		assertEquals(0, unread(ctx));
		// The row is found by title because day header rows sit among the alerts; once read, its
		// title's typeface style is NORMAL.
		int position = rows(list).indexOf("Gloves and gowns");
		View row = list.getAdapter().getView(position, null, list);
		assertEquals(Typeface.NORMAL, ((TextView) row.findViewById(R.id.list_complex_title)).getTypeface().getStyle());

		// Tapping the row starts a detail intent whose type extra names the kind of alert, here
		// beaconAlert for bal-2.
		list.performItemClick(row, position, 0);
		Intent detail = shadowOf(alerts).getNextStartedActivity();
		assertEquals("beaconAlert", detail.getStringExtra("type"));
	}

	@Test
	public void markAllAsReadReloadsWhenOnlyATriggeredAlertWasUnread() throws Exception {
		// Every stored alert is read first, so the one triggered next is the only unread alert
		// when Mark All as Read runs; this is done once for a beacon alert and once for a
		// geofenced one.
		for (Alert a : AlertConveniences.getAllAlerts(ctx)) {
			a.markAsRead(ctx);
		}
		IBeaconManger.getBeaconAlert(ctx, "bal-2").triggerAlert(ctx);
		assertEquals(Typeface.NORMAL, markAllRead("Gloves and gowns"));
		AlertConveniences.triggerGeofencedAlerts(ctx, location(42.3502, -71.0502));
		assertEquals(Typeface.NORMAL, markAllRead("Welcome to the Outdoor Area"));
	}

	/** Opens the alerts, marks all read (Yes), and gives the style of the title's row then. */
	int markAllRead(String title) throws Exception {
		Alerts alerts = Robolectric.buildActivity(Alerts.class).setup().get();
		StandInServer.settle();
		RoboMenuItem item = new RoboMenuItem();
		item.setTitle("Mark All as Read");
		alerts.onOptionsItemSelected(item);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandInServer.settle();
		ListView list = (ListView) alerts.findViewById(R.id.alertsList);
		// Builds the row view for the title's position fresh from the adapter after the marking,
		// so its typeface reflects the reloaded state.
		View row = list.getAdapter().getView(rows(list).indexOf(title), null, list);
		return ((TextView) row.findViewById(R.id.list_complex_title)).getTypeface().getStyle();
	}

	/**
	 * Builds a fix from the gps provider with only latitude and longitude set; no accuracy or time
	 * is given.
	 */
	static Location location(double latitude, double longitude) {
		Location l = new Location("gps");
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		return l;
	}

	@Test
	public void locationUpdatesTriggerTheGeofencedAlertsOfTheAreasEnteredOnce() throws Exception {
		MapsLocationProvider provider = MapsLocationProvider.getInstance(ctx);
		provider.onLocationChanged(location(42.3489, -71.0421));	// 700 m away
		assertEquals(0, AlertConveniences.getTriggeredGeofencedAlerts(ctx).size());
		// Two fixes inside the same area trigger its alert only once: after both, exactly one
		// triggered geofenced alert is stored.
		provider.onLocationChanged(location(42.3505, -71.0500));
		provider.onLocationChanged(location(42.3501, -71.0501));
		ArrayList<GeofencedAlert> triggered = AlertConveniences.getTriggeredGeofencedAlerts(ctx);
		assertEquals(1, triggered.size());
		assertEquals("Welcome to the Outdoor Area", triggered.get(0).title);
		// The first entry of getAllAlerts is the triggered alert, and getAlertType names its kind
		// geofencedAlert.
		assertEquals("geofencedAlert", AlertConveniences.getAlertType(AlertConveniences.getAllAlerts(ctx).get(0)));
	}

	@Test
	public void alertDetailShowsTheAlertAndItsExhibitorAndMarksItRead() throws Exception {
		// The alert is opened by numeric id 4 alone; the same alert is looked up afterwards as a
		// conferenceAlert.
		Intent i = new Intent(ctx, AlertDetail.class).putExtra("id", 4L);
		String html = page(Robolectric.buildActivity(AlertDetail.class, i).setup().get());
		assertTrue(html, html.contains("Live demo at Booth 101") && html.contains("SonoView shows the Pocket scanner"));
		assertTrue(html, html.contains("<a href=\"medexpo://exhibitor?exhibitor=exh-1\">SonoView Inc.</a>"));
		// Opening the detail screen by itself marks the alert read.
		assertTrue(AlertConveniences.getAlert(ctx, 4, "conferenceAlert").read);
	}

	@Test
	public void newestAlertIsPostedAndItsTapSyncsTheShow() throws Exception {
		StandInServer.start();
		// The service is created and onHandleIntent is called directly with a null intent, so the
		// run depends on no intent contents.
		Robolectric.buildService(AlertService.class).create().get().onHandleIntent(null);
		NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// The newest conference alert is posted under notification id 0.
		Notification n = shadowOf(manager).getNotification(0);
		assertEquals("Live demo at Booth 101", n.extras.getString(Notification.EXTRA_TITLE));	// the newest one sent so far
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(LaunchScreen.class.getName(), open.getComponent().getClassName());
		// The tap intent targets LaunchScreen with force_sync true.
		assertTrue(open.getBooleanExtra("force_sync", false));

		manager.cancelAll();
		// A second run after cancelAll posts nothing, so an alert already posted is not posted
		// again.
		Robolectric.buildService(AlertService.class).create().get().onHandleIntent(null);
		assertEquals(0, shadowOf(manager).size());	// handed out once
	}

	@Test
	public void enteringABeaconRegionTriggersItsAlertsOnceAsNotificationsThatOpenTheAlert() throws Exception {
		FMApplication.startMonitoringBeacons(ctx);
		StandInServer.settle();
		BeaconRadio radio = BeaconRadio.get(ctx);
		// In range, out of range (the empty string), then in range again, settling after each: the
		// re-entry must not post the beacon's alerts a second time.
		for (String inRange : new String[] { UUID + ":100:2", "", UUID + ":100:2" }) {
			radio.setBeaconsInRange(inRange);
			StandInServer.settle();
		}
		ShadowNotificationManager notifications = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
		assertEquals(2, notifications.size());	// bal-2 (the beacon's) and bal-3 (its group's), each once
		assertEquals(5, AlertConveniences.getAllAlerts(ctx).size());	// with the 3 conference alerts sent

		Alert alert = AlertConveniences.getAlert(ctx, "bal-2", "beaconAlert");
		// Beacon alert notifications are looked up by the alert's date in milliseconds cast to
		// int, which keeps only the low 32 bits of the long.
		Notification n = notifications.getNotification((int) alert.date.getTime());
		assertEquals("Gloves and gowns", n.extras.getString(Notification.EXTRA_TITLE));
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		// The saved tap intent is passed straight to AlertDetail, which shows the alert with its
		// exhibitor and marks it read.
		String html = page(Robolectric.buildActivity(AlertDetail.class, open).setup().get());
		assertTrue(html, html.contains("MediSupply Co.") && html.contains("Gloves and gowns"));
		assertTrue(AlertConveniences.getAlert(ctx, "bal-2", "beaconAlert").read);

		// After monitoring stops, a different beacon coming into range posts nothing, so the count
		// stays at 2.
		FMApplication.stopMonitoringBeacons(ctx);
		StandInServer.settle();
		radio.setBeaconsInRange(UUID + ":100:1");
		StandInServer.settle();
		assertEquals(2, notifications.size());
	}

	@Test
	public void rowsThatFailToDecryptAreLeftOut() throws Exception {
		// Both beacon rows are readable at first, giving two regions.
		assertEquals(2, IBeaconManger.getRegionsList(ctx).size());
		// Giving bcn-1 another decryptKey makes its row fail to decrypt once the cache is reset,
		// leaving only bcn-2.
		FMDatabase.getDatabase(ctx).execSQL("UPDATE beacons SET decryptKey = 'other' WHERE serverId = 'bcn-1'");
		IBeaconManger.resetBeaconAlerts(ctx);	// as after a sync
		ArrayList<IBeacon> beacons = IBeaconManger.getAllBeacons(ctx);
		assertEquals(1, beacons.size());
		assertEquals("Main Hall entrance", beacons.get(0).name);
		assertEquals(1, IBeaconManger.getRegionsList(ctx).size());
		assertNull(IBeaconManger.getBeacon(ctx, "bcn-1"));

		// bcn-2's alert and its group's fail too; bcn-1's region has no beacon any more
		FMDatabase.getDatabase(ctx).execSQL("UPDATE beaconAlerts SET decryptKey = 'other' WHERE serverId IN ('bal-2', 'bal-3')");
		List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// The default handler collects throwables from any thread, so one raised on another thread
		// during region handling is recorded rather than lost; the previous handler is put back
		// before asserting.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		// Entry into bcn-2's region while its alerts cannot be read, then exit from a region with
		// only the unique id bcn-1 and no identifiers, which no readable beacon backs.
		IBeaconManger.handleRegionEntrySync(ctx, null, beacons.get(0).getRegion());
		IBeaconManger.handleRegionExitSync(ctx, null, new Region("bcn-1", null, null, null));
		StandInServer.settle();
		Thread.setDefaultUncaughtExceptionHandler(handler);
		assertEquals(crashes.toString(), 0, crashes.size());
		// Entry still marks the beacon as in its region even though none of its alerts could be
		// read.
		assertTrue(beacons.get(0).isInRegion());
	}

	@Test
	public void beaconDebugScreenListsTheBeaconsInRange() throws Exception {
		// The one beacon is given a fourth part, -70, and its row shows the range as Near.
		BeaconRadio.get(ctx).setBeaconsInRange(UUID + ":100:1:-70");
		ActivityController<BeaconDebugScreen> controller = Robolectric.buildActivity(BeaconDebugScreen.class).setup();
		BeaconDebugScreen screen = controller.get();
		StandInServer.settle();
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("ServerId: bcn-1", ((TextView) row.findViewById(R.id.tv_16)).getText());
		assertEquals("UUID: " + UUID, ((TextView) row.findViewById(R.id.tv_1)).getText());
		assertEquals("Range:  Near", ((TextView) row.findViewById(R.id.tv_5)).getText());

		controller.pause().stop().restart().resume();	// the user leaves the screen and comes back
		StandInServer.settle();
		BeaconRadio.get(ctx).setBeaconsInRange(UUID + ":100:1:-70 " + UUID + ":100:2");
		StandInServer.settle();
		// The same ListView object now holds two rows, so the screen keeps updating its list after
		// being stopped and restarted.
		assertEquals(2, list.getAdapter().getCount());
	}
}
