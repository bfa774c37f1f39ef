/*
 * Checks the schedule query eventsOnDay against a show database built in setUp from the server's
 * schema.sql plus a few rows, and checks the tables and bookmark toggles of the user database. The
 * show's time zone is Europe/London, so day boundaries follow that zone. Schedule start times are
 * DAY plus seconds, so 32400 reads as 09:00 and 36000 as 10:00 local.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The user database the app creates, and the schedule queries on a small show database made from
 * the stand-in server's schema.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseTest extends Fixtures {

	// 2026-07-01 00:00 in London (BST, UTC+1)
	private static final long DAY = 1782860400L;

	@Before
	public void setUp() throws Exception {
		chooseShow("{\"time_zone\":\"Europe/London\"}");
		// The database is written where ShellUtils.getDatabasePath puts medexpo_db.sqlite3; parent
		// directories are made first because openOrCreateDatabase does not create them.
		File path = ShellUtils.getDatabasePath(ctx, "medexpo_db.sqlite3");
		path.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
		// Line comments are stripped before splitting on semicolons, and blank pieces, such as the
		// one after the last semicolon, are skipped.
		for (String statement : read("stubs/server/schema.sql").replaceAll("--[^\n]*", "").split(";")) {
			if (statement.trim().length() > 0) {
				db.execSQL(statement);
			}
		}
		db.execSQL("INSERT INTO sessions (rowid, title, typeId) VALUES (1, 'Keynote', 1), (2, 'b workshop', 2), (3, 'Hidden', 2)");
		// rowid, session, start, duration, unlisted, sessionType, allowAddToSchedule
		db.execSQL("INSERT INTO schedules (rowid, serverId, sessionId, date, duration, unlisted, sessionType, allowAddToSchedule, rowColor) VALUES "
				+ "(1, 'sch-1', 1, " + (DAY + 36000) + ", 60, 0, NULL, 1, -1), (2, 'sch-2', 2, " + (DAY + 32400) + ", 90, 0, NULL, 0, 255), "
				+ "(3, 'sch-3', 3, " + (DAY + 32400) + ", 30, 1, NULL, 1, -1), (4, 'sch-4', 2, " + (DAY + 86400 + 1800) + ", 30, 0, NULL, 1, -1), "
				+ "(5, 'sch-5', 1, " + (DAY + 3600) + ", 30, 0, 'meeting', 1, -1)");
		// Track trk-1 holds only session 2, and booth 7 is linked only to schedule 1; these rows
		// drive the track and booth filters.
		db.execSQL("INSERT INTO tracks (rowid, serverId) VALUES (1, 'trk-1')");
		db.execSQL("INSERT INTO trackSessions (trackId, sessionId) VALUES (1, 2)");
		db.execSQL("INSERT INTO boothSchedules (scheduleId, boothId) VALUES (1, 7)");
		db.close();
	}

	/**
	 * Runs eventsOnDay with at most one track and an empty second list, and returns column 0 of
	 * each row, the schedule rowid.
	 */
	private List<Long> events(Date day, String type, String track, String booth) {
		Cursor c = FMDatabaseConveniences.eventsOnDay(ctx, day, new ArrayList<String>(track == null ? Arrays.<String>asList() : Arrays.asList(track)),
				type, new ArrayList<String>(), booth);
		List<Long> rowIds = new ArrayList<Long>();
		while (c.moveToNext()) {
			rowIds.add(c.getLong(0));
		}
		c.close();
		return rowIds;
	}

	@Test
	public void eventsOnDayListsTheShowDayOfTheGeneralListTypeTrackOrBooth() {
		// DAY + 50000 seconds is 13:53:20 local that day, which floors back to DAY; the assertion
		// compares milliseconds.
		Date day = FMDatabase.floorDateToDay(ctx, new Date((DAY + 50000) * 1000));
		assertEquals(DAY * 1000, day.getTime());
		Cursor c = FMDatabaseConveniences.eventsOnDay(ctx, day, new ArrayList<String>(), null, new ArrayList<String>(), null);
		c.moveToFirst();
		// The first row is schedule 2 at DAY + 32400 (09:00), ahead of schedule 1 at 10:00; the
		// 255 matches schedule 2's rowColor.
		assertEquals(Arrays.asList(2L, "b workshop", DAY + 32400, 90L, 255), Arrays.<Object>asList(c.getLong(0), c.getString(1), c.getLong(2), c.getLong(3), c.getInt(6)));
		c.close();

		// unlisted, other-day (00:30 the next morning in London) and typed-list schedules are left out
		assertEquals(Arrays.asList(2L, 1L), events(day, null, null, null));
		// Type "0" gives the same two rows as no type, while type "2" keeps only schedule 2, whose
		// session has typeId 2.
		assertEquals(Arrays.asList(2L, 1L), events(day, "0", null, null));
		assertEquals(Arrays.asList(2L), events(day, "2", null, null));
		assertEquals(Arrays.asList(2L), events(day, "0", "trk-1", null));
		// Booth "7" keeps schedule 1, its one row in boothSchedules.
		assertEquals(Arrays.asList(1L), events(day, null, null, "7"));
		// The next day holds only schedule 4, at DAY + 88200.
		assertEquals(Arrays.asList(4L), events(new Date((DAY + 86400) * 1000), null, null, null));
	}

	@Test
	public void userDatabaseHoldsTheTablesTheAppReadsAndTogglesBookmarks() {
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
		List<String> tables = new ArrayList<String>();
		while (c.moveToNext()) {
			tables.add(c.getString(0));
		}
		c.close();
		assertTrue(tables.containsAll(Arrays.asList("userScheduleItems", "userNotes", "userReadAlerts", "triggeredBeaconAlerts", "friends",
				"friendCustomFields", "userMessages", "leads", "meetings", "userAssets", "userMapNotes", "userDownloads", "userPremiumDownloads",
				"userPremiumDocuments", "userProductBookmarks", "userAbstractTags", "userAbstractVisits", "userPersonTags", "completedGoals")));

		// Toggling twice returns a product to unbookmarked.
		UserDatabase.toggleProductBookmark(ctx, "prd-1");
		assertTrue(UserDatabase.isProductBookmarked(ctx, "prd-1"));
		UserDatabase.toggleProductBookmark(ctx, "prd-1");
		assertFalse(UserDatabase.isProductBookmarked(ctx, "prd-1"));

		UserDatabase.toggleScheduleBookmark(ctx, 1);
		assertTrue(UserDatabase.isScheduleBookmarked(ctx, 1));
		// Bookmarking a schedule stores its serverId, a positive date, its duration and the
		// session title Keynote in userScheduleItems.
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT date, duration, name FROM userScheduleItems WHERE scheduleServerId = 'sch-1' "
				+ "AND (isDeleted IS NULL OR isDeleted <> 1) AND date > 0 AND name = 'Keynote'", null));
		UserDatabase.toggleScheduleBookmark(ctx, 1);
		assertFalse(UserDatabase.isScheduleBookmarked(ctx, 1));
		// Schedule 1 was inserted with allowAddToSchedule 1 and can be unbookmarked; schedule 2,
		// inserted with 0, cannot.
		assertTrue(UserDatabase.canUnbookmarkSchedule(ctx, 1));
		assertFalse(UserDatabase.canUnbookmarkSchedule(ctx, 2));
	}
}
