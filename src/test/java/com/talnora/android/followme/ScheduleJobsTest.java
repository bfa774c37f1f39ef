package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.host.WebViewShadow;
import com.talnora.android.followme.npe.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The schedule's jobs on MedExpo (stubs/server: schema.sql + data.sql, show.json): days and hours of
 * Events, tracks, the session page, notes, handouts, the day groups, meetings and surveys.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewShadow.class)
public class ScheduleJobsTest {

	static final String SHOW = "stubs/server/data/shows/medexpo/";
	final Context ctx = RuntimeEnvironment.getApplication();

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	/** Chooses MedExpo with its show record (timeZone replacing its zone when given) and database. */
	void install(String timeZone) throws Exception {
		String record = read(SHOW + "show.json");
		if (timeZone != null) record = record.replace("Europe/London", timeZone);
		SyncEngineTest.chooseShow(record);
		File path = ShellUtils.getDatabasePath(ctx, "medexpo_db.sqlite3");
		path.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
		for (String sql : (read("stubs/server/schema.sql") + read(SHOW + "data.sql")).replaceAll("(?m)^--[^\n]*", "").split(";\\s*\n")) {
			if (sql.trim().length() > 0) db.execSQL(sql);
		}
		db.close();
	}

	@Before
	public void setUp() throws Exception {
		install(null);
	}

	@After
	public void tearDown() {
		FMDatabase.resetDatabase();
		UserDatabase.resetDatabase();
	}

	static void idle() {
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper();
			Robolectric.flushBackgroundThreadScheduler();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of the list's rows (headers included). */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			android.view.View v = adapter.getView(i, null, list);
			TextView t = v.findViewById(R.id.list_complex_title);
			if (t == null && v instanceof TextView) t = (TextView) v;
			if (t == null) t = v.findViewById(android.R.id.text1);
			rows.add(t == null ? "?" : t.getText().toString());
		}
		return rows;
	}

	@Test
	public void eventsShowTheDaysByHour() throws Exception {
		Intent intent = new Intent(ctx, Events.class).putExtra("type", "0").putExtra("selectedTracks", new HashMap<String, String>());
		Events events = Robolectric.buildActivity(Events.class, intent).setup().get();
		idle();
		System.out.println(((TextView) events.findViewById(R.id.dateText)).getText());
		System.out.println(rows(events.getListView()));
	}
}
