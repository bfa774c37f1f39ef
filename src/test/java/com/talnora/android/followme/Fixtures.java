package com.talnora.android.followme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.talnora.android.followme.host.WebViewShadow;
import com.talnora.android.followme.npe.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the tests share: MedExpo, the stand-in server's sample show (schema.sql, its data.sql and
 * show.json), installed as the current show with the rows the clock decides on dated around now;
 * readers of lists, pages and started screens. Each test starts with the app's databases closed.
 */
public abstract class Fixtures {

	static final String SHOW = "stubs/server/data/shows/medexpo/";
	final Context ctx = RuntimeEnvironment.getApplication();

	@After
	public void closeDatabases() {
		ShellUtils.resetDatabases(ctx);
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}

	static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Makes medexpo the current show, with the given show record. */
	static Context chooseShow(String showRecord) throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("fm_abbreviation", "medexpo").commit();
		write(new File(ShellUtils.getFilesDir(ctx), "show.json"), showRecord);
		SyncEngine.clearShowRecordCache();
		return ctx;
	}

	/** Chooses MedExpo with the show record given (null: its own) and its database; sql runs on it last. */
	static void install(String showRecord, String... sql) throws Exception {
		Context ctx = chooseShow(showRecord != null ? showRecord : read(SHOW + "show.json"));
		File path = ShellUtils.getDatabasePath(ctx, "medexpo_db.sqlite3");
		path.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
		List<String> statements = new ArrayList<String>(Arrays.asList((read("stubs/server/schema.sql") + read(SHOW + "data.sql"))
				.replaceAll("(?m)^--.*$", "").split(";\\s*\n")));
		statements.addAll(Arrays.asList(aroundNow(FMDatabase.getTimeZone(ctx))));
		statements.addAll(Arrays.asList(sql));
		for (String s : statements) {
			if (s.trim().length() > 0) db.execSQL(s);
		}
		db.close();
	}

	/**
	 * SQL that dates MedExpo's rows the clock decides on around now (days in the zone): alerts sent two
	 * days ago (alr-1) and yesterday (alr-2 at 10:00, alr-4 at 14:00) and one due tomorrow (alr-3), the
	 * geofence active from two days ago to two days on, the embargoes ending tomorrow, yesterday's tweets.
	 */
	static String[] aroundNow(TimeZone zone) {
		ZonedDateTime today = ZonedDateTime.now(zone.toZoneId()).truncatedTo(ChronoUnit.DAYS);
		long[] day = new long[5];
		for (int i = 0; i < 5; i++) day[i] = today.plusDays(i - 2).toEpochSecond();
		return new String[] { "UPDATE conferenceAlerts SET date = CASE serverId WHEN 'alr-1' THEN " + (day[0] + 32400) + " WHEN 'alr-2' THEN "
				+ (day[1] + 36000) + " WHEN 'alr-4' THEN " + (day[1] + 50400) + " ELSE " + (day[3] + 36000) + " END",
				"UPDATE geofencedAlerts SET startDate = " + day[0] + ", endDate = " + day[4],
				"UPDATE papers SET embargoDate = " + (day[3] + 32400) + " WHERE embargoDate IS NOT NULL",
				"UPDATE twitterPosts SET date = date - 1797292800 + " + day[1] };
	}

	/** Starts the screen and lets it settle. */
	static <T extends Activity> T open(Class<T> screen, Intent intent) throws Exception {
		T a = Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
		StandInServer.settle();
		return a;
	}

	/** Settles, letting three seconds of the main looper's time pass (delayed messages run). */
	static void idle() throws Exception {
		for (int i = 0; i < 3; i++) {
			StandInServer.settle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	/** The dialog showing last. */
	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static Intent next(Activity from) {
		return shadowOf(from).getNextStartedActivity();
	}

	/** The titles of the list's rows, section headers included. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			TextView t = v.findViewById(R.id.list_complex_title);
			rows.add((t != null ? t : v instanceof TextView ? (TextView) v : (TextView) v.findViewById(android.R.id.text1)).getText().toString());
		}
		return rows;
	}

	/** The HTML the WebView last loaded. */
	static String html(View webView) {
		return ((WebViewShadow) Shadow.extract(webView)).html;
	}

	/** The HTML of the latest template page showing. */
	static String page() {
		FMTemplateTheme latest = null;
		for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
			if (a instanceof FMTemplateTheme) latest = (FMTemplateTheme) a;
		}
		return html(latest.webView);
	}
}
