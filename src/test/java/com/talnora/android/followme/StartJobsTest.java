/*
 * Runs the app's start flow against a local server process: the launcher, the show list and its
 * filter, show details, deep links, sync, the dashboard, Settings and the sponsor splash. setUp
 * starts the server only once per JVM, so changes a test makes to the server's state files, such
 * as the rewritten group dates, stay for the tests that run after it. Tests trigger a screen or
 * engine call and then call settle() so background tasks and main-looper posts finish before
 * asserting. openMedexpo makes one show current and synced, and the tests from sync onward build
 * on it. rows reduces a list adapter to show names and section headers so a whole list can be
 * compared at once.
 */
package com.talnora.android.followme;

import static com.talnora.android.followme.StandInServer.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talnora.android.followme.host.Start;
import com.talnora.android.followme.npe.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start's jobs against the stand-in server: launcher, show list, show details (unlock, install,
 * open, uninstall), deep link, sync, dashboard, Settings and the sponsor splash.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest extends Fixtures {

	@Before
	public void setUp() throws Exception {
		// start() returns at once after the first call, so no test gets a fresh copy of the
		// server's data.
		StandInServer.start();
	}

	private SharedPreferences prefs() {
		return ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
	}

	/** Makes medexpo the current show and syncs it (installing it). */
	private void openMedexpo() throws Exception {
		ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("fm_abbreviation", "medexpo").commit();
		// A null delegate means no completion callback, and true forces the sync. settle() below
		// waits for it to finish.
		SyncEngine.sync(ctx, null, true);
		settle();
	}

	private static List<String> rows(ListAdapter adapter) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Show rows give their name, and any other item, such as a section header, gives its
			// String.valueOf text, so headers and shows appear in one ordered list.
			rows.add(item instanceof FMShow ? ((FMShow) item).name : String.valueOf(item));
		}
		return rows;
	}

	@Test
	public void launcherOpensTheShowListOrSyncsTheChosenShowAndOpensItsDashboard() throws Exception {
		LaunchScreen launcher = Robolectric.buildActivity(LaunchScreen.class).setup().get();
		// With no current show, the launcher opens the show list and finishes itself.
		assertEquals(Shell.class.getName(), next(launcher).getComponent().getClassName());
		assertTrue(launcher.isFinishing());

		ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("fm_abbreviation", "medexpo").commit();
		// The no_delay extra is passed so the launcher does not wait before syncing the chosen
		// show.
		launcher = Robolectric.buildActivity(LaunchScreen.class, new Intent().putExtra("no_delay", true)).setup().get();
		settle();
		assertTrue(ShellUtils.isShowInstalled(ctx, "medexpo"));
		Intent dashboard = next(launcher);
		assertEquals(ScreenRenderer.class.getName(), dashboard.getComponent().getClassName());
		assertEquals("dashboard", dashboard.getStringExtra("name"));
	}

	@Test
	public void showListSortsTheShowsIntoSectionsAndTheFilterNarrowsIt() throws Exception {
		// the group's shows dated around today: MedExpo on now, AgriDay (featured) and TechFair to come, AutoShow over
		JSONObject group = new JSONObject(read(StandInServer.state("groups/expo-group.json").getPath()));
		// Each entry holds an abbreviation and start and end offsets in days from today. For
		// example, -30..30 puts a show on now, 90..92 puts it ahead and -200..-197 puts it in the
		// past. The abbreviation is checked first, so that a reordered file fails instead of
		// giving the wrong dates to the wrong show.
		String[][] days = { { "medexpo", "-30", "30" }, { "techfair", "90", "92" }, { "autoshow", "-200", "-197" }, { "agriday", "60", "61" } };
		for (int i = 0; i < days.length; i++) {
			JSONObject show = group.getJSONArray("shows").getJSONObject(i);
			assertEquals(days[i][0], show.getString("abbreviation"));
			show.put("start_date", LocalDate.now().plusDays(Integer.parseInt(days[i][1])).toString())
					.put("end_date", LocalDate.now().plusDays(Integer.parseInt(days[i][2])).toString());
		}
		write(StandInServer.state("groups/expo-group.json"), group.toString());
		Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
		settle();
		ListView list = (ListView) shell.findViewById(android.R.id.list);
		assertEquals(Arrays.asList("Featured Shows", "AgriDay 2027", "Current Shows", "MedExpo 2026", "Upcoming Shows", "TechFair 2027",
				"Past Shows", "AutoShow 2026"), rows(list.getAdapter()));
		// The first header row has an opaque orange background, given as an ARGB value with alpha
		// FF.
		assertEquals(0xFFEF6C00, ((ColorDrawable) list.getAdapter().getView(0, null, list).getBackground()).getColor());
		// the locked TechFair's row, scrolled away and reused, shows no lock for MedExpo
		View row = list.getAdapter().getView(5, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.lock).getVisibility());
		assertEquals(View.GONE, list.getAdapter().getView(3, row, list).findViewById(R.id.lock).getVisibility());
		assertTrue(Shell.isActivityRunning());
		// The statistics answer must have been handled during the list load for an msa id to be
		// present.
		assertNotNull("the statistics answer's msa_id is kept", ShellUtils.getMSAId(ctx));

		// installed shows leave their sections, a featured one too; the refresh then fetches their alerts
		ShowDetail.installDatabase(ctx, "medexpo");
		ShowDetail.installDatabase(ctx, "agriday");
		// Pausing and resuming lets the list see the newly installed databases.
		shell.onPause();
		shell.onResume();
		settle();
		shell.onOptionsItemSelected(null);
		settle();
		// The featured section disappears because its only show is now installed, and both
		// installed shows are listed under one header.
		assertEquals(Arrays.asList("Installed Shows", "MedExpo 2026", "AgriDay 2027", "Upcoming Shows", "TechFair 2027", "Past Shows",
				"AutoShow 2026"), rows(list.getAdapter()));
		TextView badge = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.unread_alerts);
		// Position 1 is the first installed show, whose unread alert count came from the refresh.
		assertEquals("3", badge.getText().toString());

		// the filter matches name, description or location, in any case
		((EditText) shell.findViewById(R.id.searchText)).setText("MEMBERS");
		settle();
		assertEquals(Arrays.asList("Upcoming Shows", "TechFair 2027"), rows(list.getAdapter()));
		((EditText) shell.findViewById(R.id.searchText)).setText("boston");
		settle();
		assertEquals(Arrays.asList("Installed Shows", "MedExpo 2026"), rows(list.getAdapter()));
	}

	@Test
	public void offlineTheShowListStaysUsableAndAnUnknownCodeIsNoShow() throws Exception {
		// The server is stopped so every request fails. The finally block restarts it even when an
		// assertion fails, because the tests after this one need it running.
		StandInServer.serve("stop");
		try {
			Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
			settle();
			((EditText) shell.findViewById(R.id.searchText)).setText("boston");
			settle();
			assertEquals(0, ((ListView) shell.findViewById(android.R.id.list)).getAdapter().getCount());
			// logAction runs on a daemon thread and is given up to 5 s, so a hang shows up as a
			// still-living thread instead of blocking the test or the JVM's exit.
			Thread log = new Thread(() -> ShellStats.logAction(ctx, "Show Uninstalled", "medexpo"));
			log.setDaemon(true);
			log.start();
			log.join(5000);
			assertFalse("the failed statistics sync leaves their database free", log.isAlive());
		} finally {
			StandInServer.serve("start");
		}
		// With the server back, the shell data is fetched again, and an abbreviation the server
		// does not know gives null.
		ShellUtils.updateShellData(ctx);
		assertNull(ShellUtils.getShow(ctx, "nosuchshow"));
	}

	@Test
	public void showDetailUnlocksInstallsOpensAndUninstallsAShow() throws Exception {
		ShellUtils.updateShellData(ctx);
		ShowDetail detail = Robolectric.buildActivity(ShowDetail.class, new Intent().putExtra("abbreviation", "techfair")).setup().get();
		Button button = (Button) detail.findViewById(R.id.show_button);
		// The button text is checked at the start of each pass, so the wrong code must leave the
		// show locked for the second pass.
		for (String code : new String[] { "WRONG", "tech2027" }) {
			assertEquals("Unlock", button.getText().toString());
			button.performClick();
			((EditText) dialog().findViewById(R.id.unlock_code)).setText(code);
			dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			settle();
		}
		assertTrue(ShellUtils.getShow(ctx, "techfair").isUnlocked(ctx));
		assertEquals("Install", button.getText().toString());
		button.performClick();
		settle();
		assertTrue(ShellUtils.isShowInstalled(ctx, "techfair"));
		assertEquals("Open", button.getText().toString());

		button.performClick();
		// Open makes the show current and restarts the launcher with FLAG_ACTIVITY_CLEAR_TASK,
		// which drops the screens above it.
		assertEquals("techfair", SyncEngine.abbreviation(ctx));
		Intent launch = next(detail);
		assertEquals(LaunchScreen.class.getName(), launch.getComponent().getClassName());
		assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

		detail.findViewById(R.id.uninstall_button).performClick();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertFalse(ShellUtils.isShowInstalled(ctx, "techfair"));
		// uninstalling forgets the unlock code
		assertEquals("Unlock", button.getText().toString());
	}

	@Test
	public void deepLinkOpensTheShowsDetailsOrTheShowList() throws Exception {
		LaunchScreen launcher = Robolectric.buildActivity(LaunchScreen.class, new Intent(Intent.ACTION_VIEW, Uri.parse("followme://autoshow"))).setup().get();
		settle();
		Intent detail = next(launcher);
		assertEquals(ShowDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("autoshow", detail.getStringExtra("abbreviation"));
		// After the detail screen, the launcher starts itself again as a second activity, in that
		// order.
		assertEquals(LaunchScreen.class.getName(), next(launcher).getComponent().getClassName());

		launcher = Robolectric.buildActivity(LaunchScreen.class, new Intent(Intent.ACTION_VIEW, Uri.parse("followme://nosuchshow"))).setup().get();
		settle();
		// An abbreviation the server does not know falls back to the show list.
		assertEquals(Shell.class.getName(), next(launcher).getComponent().getClassName());
	}

	@Test
	public void syncKeepsTheShowsDataAndTheUsersFromTheServer() throws Exception {
		openMedexpo();
		File dir = ShellUtils.getFilesDir(ctx);
		assertTrue(new JSONObject(SyncEngine.readFile(new File(dir, "show.json"))).has("database_version"));
		assertTrue(new File(dir, "captions_en.json").exists());
		// The coupon ad with a nonzero live flag comes from the sync that openMedexpo ran.
		assertTrue(AdEngine.queryHasResults(ctx, "SELECT rowid FROM ads WHERE type = 'coupon' AND live <> 0", null));

		// a linked device gets its attendee's information, assets and friends with the next sync
		assertNotNull(ExhibitorLogin.login(ctx, "dana@example.com", "dana-2026"));
		// A one-element array lets the anonymous delegate set the flag, because the local itself
		// must be final.
		final boolean[] done = new boolean[1];
		SyncEngine.sync(ctx, new SyncEngine.Delegate() {
			public void syncDone() {
				done[0] = true;
			}
		}, false);
		settle();
		assertTrue(done[0]);
		// This sync is not forced, and the show was synced a moment ago, so the user's check-in
		// image is not fetched yet.
		assertNull("not forced, a fresh show is left as it is", prefs().getString("QuickCheckinImage", null));
		// a new database_version brings the database again
		FMDatabase.resetDatabase();
		// The database file is overwritten with a single byte and an older database_version is
		// stored. The forced sync must then replace the database, which isValidDatabase confirms.
		write(ShellUtils.getDatabasePath(ctx, "medexpo_db.sqlite3"), "x");
		prefs().edit().putLong("database_version", 1).commit();
		SyncEngine.sync(ctx, null, true);
		settle();
		assertTrue(FMDatabase.isValidDatabase(ctx));
		assertEquals("att-1001", prefs().getString("FMID", null));
		assertNotNull(prefs().getString("QuickCheckinImage", null));
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userAssets WHERE name = 'Conference badge'", null));
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM friends WHERE serverId = 'att-1003' AND status IS NOT NULL", null));
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM friendSchedules WHERE friendServerId = 'att-1003'", null));
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userMessages WHERE serverId = 'msg-2' AND fromExhibitorId = 'exh-1'", null));
		assertFalse(SyncEngine.isExhibitorDevice(ctx));

		// an edited profile goes to the server and comes back with the user's information
		ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE).edit().putString("FM_Company", "Elm Clinic").putString("FM_Last_Name", "")
				.putBoolean("FM_Profile_Edited", true).commit();
		SyncEngine.backgroundUpdateUserInformation(ctx, null);
		settle();
		// The edited flag is cleared once the upload succeeds. The empty last name comes back
		// filled from the server's record.
		assertFalse(ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE).getBoolean("FM_Profile_Edited", true));
		assertEquals("Whitfield", ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE).getString("FM_Last_Name", null));

		// The meeting list is empty until downloadMeetingJSON fetches it for that exhibitor id.
		assertEquals(0, SyncEngine.getMeetingJSON(ctx, "exh-2").length());
		SyncEngine.downloadMeetingJSON(ctx, "exh-2");
		assertEquals("att-1004", SyncEngine.getMeetingJSON(ctx, "exh-2").getJSONObject(0).getString("attendee_id"));

		JSONObject alert = SyncEngine.getNewestAlert(ctx);
		assertNotNull(alert.getString("title"));
		assertNull("an alert is handed out once", SyncEngine.getNewestAlert(ctx));

		// the schedule goes to the server a while after the last change
		UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userScheduleItems (scheduleServerId) VALUES ('sch-202')");
		SyncEngine.setScheduleUpdateTimer(ctx);
		// Moving the main looper's clock 10 s forward fires the delayed schedule update, and
		// settle() then waits for its upload.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		settle();
		// Only the last posted line is checked, because earlier runs on the same server state may
		// have appended lines before it.
		List<String> posted = Files.readAllLines(StandInServer.state("shows/medexpo/posted/schedules.jsonl").toPath());
		assertTrue(posted.get(posted.size() - 1).contains("sch-202"));
	}

	@Test
	public void dashboardRendersTheScreenAndItsButtonsOpenTheirScreens() throws Exception {
		openMedexpo();
		ActivityController<ScreenRenderer> screen = Robolectric.buildActivity(ScreenRenderer.class, new Intent().putExtra("name", "dashboard")).setup();
		ScreenRenderer dashboard = screen.get();
		settle();
		assertEquals("MedExpo 2026", dashboard.getSupportActionBar().getTitle());
		GridView grid = (GridView) dashboard.findViewById(R.id.grid);
		// Each index stays -1 until a grid item with that target is found.
		int exhibitors = -1, alerts = -1;
		for (int i = 0; i < grid.getCount(); i++) {
			String target = ((JSONObject) grid.getItemAtPosition(i)).getString("target");
			exhibitors = target.equals("exhibitors") ? i : exhibitors;
			alerts = target.equals("alerts") ? i : alerts;
		}
		TextView badge = (TextView) grid.getAdapter().getView(alerts, null, grid).findViewById(R.id.unread_alerts);
		// Three alerts are unread at the start. Marking one as read and reloading the dashboard
		// brings the badge down to 2.
		assertEquals("3", badge.getText().toString());
		UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userReadAlerts (alertServerId, read) SELECT 'alr-1', 1");
		ScreenRenderer.reloadDashboard(ctx);
		settle();
		assertEquals("2", ((TextView) grid.getAdapter().getView(alerts, null, grid).findViewById(R.id.unread_alerts)).getText().toString());

		grid.performItemClick(null, exhibitors, exhibitors);
		assertEquals(ExhibitorCategories.class.getName(), next(dashboard).getComponent().getClassName());
		// closed, so no later test's alerts reload it
		screen.destroy();
	}

	@Test
	public void settingsRowsAnswer() throws Exception {
		openMedexpo();
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		settle();
		ListView list = (ListView) settings.findViewById(R.id.settingsList);
		List<String> rows = new ArrayList<String>();
		// The loop stops before the final row, so each title's index in rows equals its position
		// in the list for the clicks below.
		for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.list_complex_title)).getText().toString());
		}
		assertTrue(rows.containsAll(Arrays.asList("Link My Badge", "Link Exhibitor Account", "Multi Device Sync", "Select Language",
				"Exit to show list", "Show Notes on Maps", "Export All Events to Calendar", "My Profile", "Privacy Policy")));
		// The availability row is absent while the device is not yet linked to an exhibitor.
		assertFalse(rows.contains("Set Availability"));
		list.performItemClick(null, rows.indexOf("My Profile"), 0);
		assertEquals(MyProfile.class.getName(), next(settings).getComponent().getClassName());
		list.performItemClick(null, rows.indexOf("Privacy Policy"), 0);
		assertEquals(HTMLView.class.getName(), next(settings).getComponent().getClassName());

		list.performItemClick(null, rows.indexOf("Link Exhibitor Account"), 0);
		settle();
		ExhibitorLogin login = Robolectric.buildActivity(ExhibitorLogin.class, next(settings)).setup().get();
		((EditText) login.findViewById(R.id.email_address)).setText("erik@sonoview.example");
		((EditText) login.findViewById(R.id.password)).setText("erik-2026");
		login.findViewById(R.id.login_button).performClick();
		settle();
		assertTrue(login.isFinishing());
		// The exhibitor login marks this device as an exhibitor device, which the scanner settings
		// below rely on.
		assertTrue(SyncEngine.isExhibitorDevice(ctx));
		Leads.showScannerSettings(settings);
		// Choosing the first option in the scanner settings dialog sets leadsPreventDownload.
		dialog().getListView().performItemClick(null, 0, 0);
		assertTrue(SyncEngine.leadsPreventDownload(ctx));

		list.performItemClick(null, rows.indexOf("Multi Device Sync"), 0);
		settle();
		// Multi Device Sync is started for a result, so it is read from the for-result queue
		// rather than with next().
		MultiDeviceSync sync = Robolectric.buildActivity(MultiDeviceSync.class, shadowOf(settings).getNextStartedActivityForResult().intent).setup().get();
		sync.findViewById(R.id.login_button).performClick();
		settle();
		// A completed link finishes with RESULT_FIRST_USER.
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(sync).getResultCode());

		UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userNotes (linkedName, notes, noteType) VALUES ('SonoView', 'Ask\nthe price', 'exhibitor')");
		Start.mailApp((Application) ctx);
		list.performItemClick(null, rows.indexOf("Email All Notes"), 0);
		// The mail intent arrives wrapped in a chooser as EXTRA_INTENT, and the line break in the
		// note is written into its HTML body as <br>.
		Intent email = next(settings).getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(email.getStringExtra(Intent.EXTRA_HTML_TEXT).contains("Ask<br>the price"));

		list.performItemClick(null, rows.indexOf("Select Language"), 0);
		// The second language choice stores "de" and reopens the screen renderer in that language.
		dialog().getListView().performItemClick(null, 1, 1);
		assertEquals("de", prefs().getString("language", null));
		assertEquals(ScreenRenderer.class.getName(), next(settings).getComponent().getClassName());

		// a flipped toggle keeps its state in the row made again
		int maps = rows.indexOf("Show Notes on Maps");
		// The toggle is clicked in one new row view and read back from another, so its state has
		// to come from the stored preference, which starts out true.
		list.getAdapter().getView(maps, null, list).findViewById(R.id.toggle).performClick();
		assertFalse(prefs().getBoolean("showNotesOnMaps", true));
		assertFalse(((ToggleButton) list.getAdapter().getView(maps, null, list).findViewById(R.id.toggle)).isChecked());

		list.performItemClick(null, rows.indexOf("Exit to show list"), 0);
		assertEquals("", SyncEngine.abbreviation(ctx));
		// Leaving the show clears the current abbreviation to an empty string and opens the show
		// list with shellRefresh set.
		assertTrue(next(settings).getBooleanExtra("shellRefresh", false));
	}

	@Test
	public void sponsorSplashShowsAfterATripToTheBackground() throws Exception {
		openMedexpo();
		ImageCaching.imageForURL(ctx, "https://m.app-vendor.example/medexpo/images/sponsor.png", true);
		// A plain activity stands for whichever app screen is being resumed.
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		SplashScreen.Queue.enqueue(ctx);
		SplashScreen.handleResume(screen);
		// Without a stored background time, resuming does not count as coming back from the
		// background, so no splash starts.
		assertNull("back at once: no sponsor", next(screen));
		SplashScreen.Queue.enqueue(ctx);
		// A background time 3 s in the past makes this resume show the sponsor splash.
		prefs().edit().putLong("backgroundTime", System.currentTimeMillis() - 3000).commit();
		SplashScreen.handleResume(screen);
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, next(screen)).setup().get();
		assertNotNull(((ImageView) splash.findViewById(R.id.image)).getDrawable());
		// The looper's clock is moved forward by exactly the sponsor display time, after which the
		// splash finishes itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashScreen.getSponsorResumeDuration(ctx)));
		assertTrue(splash.isFinishing());

		// sponsors that take turns, each shown at most once per sponsor_repeat_interval
		write(new File(ShellUtils.getFilesDir(ctx), "show.json"), "{\"sponsor_repeat_interval\":3600,\"graphics\":{\"sponsors\":"
				+ "[\"https://m.app-vendor.example/medexpo/images/sponsor.png\",\"https://m.app-vendor.example/medexpo/images/banner.png\"]}}");
		assertTrue(SponsorGraphics.hasMultipleSponsorLaunchGraphics(ctx, true));
		assertTrue(SplashScreen.Queue.hasQueue(ctx));
		// This waits up to 250 × 20 ms, about 5 s, for the banner download.
		for (int i = 0; i < 250 && !ImageCaching.imageDownloaded(ctx, "https://m.app-vendor.example/medexpo/images/banner.png"); i++) {
			Thread.sleep(20); // the banner was queued: its download runs in the background
		}
		// The first call returns the 240-pixel image and the second returns the 320-pixel one, so
		// the sponsors take turns. Once both have been shown within the 3600 s interval, the queue
		// is empty.
		assertEquals(240, SponsorGraphics.loadNextSponsorBitmap(ctx).getWidth());
		assertEquals(320, SponsorGraphics.loadNextSponsorBitmap(ctx).getWidth());
		assertFalse(SplashScreen.Queue.hasQueue(ctx));
	}
}
