/*
 * Static helpers over one shared SQLite handle to the user database. getDatabase opens it lazily
 * and reopens it when the file's path changes, and the other methods go through it. The schema is
 * created from TABLES when the file's version is below VERSION. Schedule and tag toggles first
 * read whether the item is active, then update its row by server id, inserting only when no row
 * matched, so each item keeps one row. Timers keep start times in a static map keyed by action and
 * id until stopTimingAction logs the elapsed seconds into userStatistics. Schedule toggles also
 * copy new items to the phone's calendar when that preference is on.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The user's own database of the show (user.sqlite3): bookmarks, visits, notes, read alerts,
 * downloads and the statistics log.
 *
 * Bookmark tables keep one row per item; a removed bookmark is kept with isDeleted (or deleted)
 * set to 1, so the sync can tell the server about it. Dates are epoch seconds, durations of
 * schedule items minutes, durations of statistics seconds.
 */
public class UserDatabase {

	/**
	 * Raising this only reruns CREATE TABLE IF NOT EXISTS. That adds new tables but leaves the
	 * columns of existing ones unchanged.
	 */
	private static final int VERSION = 1;

	/**
	 * Each entry is a table name with its column list, placed after CREATE TABLE IF NOT EXISTS.
	 */
	private static final String[] TABLES = {
		"userScheduleItems (scheduleServerId TEXT, name TEXT, date INTEGER, duration INTEGER, location TEXT, exhibitorServerId TEXT, isDeleted INTEGER NOT NULL DEFAULT 0, "
				+ "inCalendar INTEGER NOT NULL DEFAULT 0)",
		"userNotes (linkedId TEXT, linkedName TEXT, noteType TEXT, notes TEXT, date INTEGER)",
		"userReadAlerts (alertServerId TEXT, read INTEGER NOT NULL DEFAULT 0)",
		"triggeredBeaconAlerts (serverId TEXT, triggerDate INTEGER, read INTEGER NOT NULL DEFAULT 0)",
		"triggeredGeofencedAlerts (serverId TEXT, triggerDate INTEGER, read INTEGER NOT NULL DEFAULT 0)",
		"friends (serverId TEXT, firstName TEXT, lastName TEXT, company TEXT, title TEXT, phone TEXT, email TEXT, twitterProfile TEXT, "
				+ "facebookProfile TEXT, linkedinProfile TEXT, profileThumbUrl TEXT, status TEXT, statusDate TEXT, "
				+ "scheduleSharedByFriend INTEGER NOT NULL DEFAULT 0, shareSchedule INTEGER NOT NULL DEFAULT 0)",
		"friendCustomFields (friendId INTEGER, name TEXT, value TEXT)",
		"friendSchedules (friendServerId TEXT, scheduleServerId TEXT)",
		"userMessages (serverId TEXT, fromAttendeeId TEXT, fromExhibitorId TEXT, date INTEGER, subject TEXT, message TEXT, read INTEGER NOT NULL DEFAULT 0)",
		"leads (badgeId TEXT, firstName TEXT, lastName TEXT, title TEXT, company TEXT, phone TEXT, email TEXT, date INTEGER)",
		"meetings (serverId TEXT, exhibitorServerId TEXT, attendeeId TEXT, date INTEGER, duration INTEGER, message TEXT, hidden INTEGER NOT NULL DEFAULT 0)",
		"userAssets (url TEXT, name TEXT)",
		"userMapNotes (placeId INTEGER, notes TEXT, x REAL, y REAL, latitude REAL, longitude REAL)",
		"userDownloads (id TEXT, type TEXT, owningServerId TEXT, owningName TEXT, name TEXT, url TEXT, localPath TEXT, completed INTEGER)",
		"userPremiumDownloads (productId TEXT, name TEXT, url TEXT, localPath TEXT, completed INTEGER)",
		"userPremiumDocuments (orderId TEXT, productId TEXT, purchaseState INTEGER, purchaseTime INTEGER)",
		"userHandoutPages (handoutId INTEGER, type TEXT, pageNumber INTEGER, bookmarked INTEGER NOT NULL DEFAULT 0, noteText TEXT, url TEXT)",
		"userSurveyAnswers (surveyId TEXT, otherId TEXT, type TEXT, leadId INTEGER, answers TEXT, date INTEGER, uploaded INTEGER NOT NULL DEFAULT 0)",
		"userStatistics (action TEXT, serverId TEXT, subId TEXT, date INTEGER, duration REAL)",
		"userExhibitorBookmarks (serverId TEXT, isDeleted INTEGER NOT NULL DEFAULT 0)",
		"userExhibitorVisits (serverId TEXT, isDeleted INTEGER NOT NULL DEFAULT 0)",
		"userProductBookmarks (serverId TEXT, isDeleted INTEGER NOT NULL DEFAULT 0)",
		"userDocumentBookmarks (serverId TEXT, isDeleted INTEGER NOT NULL DEFAULT 0)",
		"userAbstractTags (serverId TEXT, name TEXT, deleted INTEGER NOT NULL DEFAULT 0)",
		"userAbstractVisits (serverId TEXT, deleted INTEGER NOT NULL DEFAULT 0)",
		"userPersonTags (name TEXT)",
		"userFlaggedPhotos (url TEXT, date INTEGER)",
		"completedGoals (huntId TEXT, goalId INTEGER, goalCode TEXT, date INTEGER)"
	};

	/**
	 * db and dbPath are read and changed only inside the synchronized getDatabase and
	 * resetDatabase.
	 */
	private static SQLiteDatabase db;
	private static File dbPath;

	/** Start times (ms) of the timed actions, by action and id. */
	private static final HashMap<String, Long> timers = new HashMap<String, Long>();

	/**
	 * The shared handle of the current show's user database, opened (and created) on first use
	 * and again after resetDatabase or a change of show.
	 */
	public static synchronized SQLiteDatabase getDatabase(Context ctx) {
		// The path is worked out on every call. When it differs from the one db was opened on, the
		// handle is swapped.
		File path = ShellUtils.getDatabasePath(ctx, "user.sqlite3");
		// A new handle is opened when none exists, when the old one was closed, or when the path
		// changed.
		if (db == null || !db.isOpen() || !path.equals(dbPath)) {
			if (db != null && db.isOpen()) {
				db.close();
			}
			db = getDatabase(ctx, path);
			dbPath = path;
		}
		return db;
	}

	/**
	 * A new handle on the user database at path, created if missing; the caller closes it.
	 */
	public static SQLiteDatabase getDatabase(Context ctx, File path) {
		// openOrCreateDatabase needs the directory to exist, so it is created first.
		path.getParentFile().mkdirs();
		SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(path, null);
		// A new file has version 0. The tables and the version are set in one transaction, so a
		// failure partway leaves version 0 and the next open tries again.
		if (database.getVersion() < VERSION) {
			database.beginTransaction();
			try {
				for (String table : TABLES) {
					database.execSQL("CREATE TABLE IF NOT EXISTS " + table);
				}
				database.setVersion(VERSION);
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		}
		return database;
	}

	/**
	 * Clearing dbPath as well makes the next getDatabase open a fresh handle.
	 */
	public static synchronized void resetDatabase() {
		if (db != null && db.isOpen()) {
			db.close();
		}
		db = null;
		dbPath = null;
	}

	public static boolean queryHasResults(Context ctx, String sql, String[] args) {
		Cursor c = getDatabase(ctx).rawQuery(sql, args);
		// Any row at all counts as a result.
		boolean result = c.getCount() > 0;
		c.close();
		return result;
	}

	public static void logAction(Context ctx, String action) {
		logAction(ctx, action, null, null);
	}

	public static void logAction(Context ctx, String action, String id) {
		logAction(ctx, action, id, null);
	}

	public static void logAction(Context ctx, String action, String id, String subId) {
		// Plain log entries get a duration of 0. Only stopTimingAction passes an elapsed time.
		logAction(ctx, action, id, subId, 0);
	}

	private static void logAction(Context ctx, String action, String id, String subId, double duration) {
		ContentValues values = new ContentValues();
		values.put("action", action);
		values.put("serverId", id);
		values.put("subId", subId);
		// Epoch seconds, for example 1,700,000,000,123 ms gives 1,700,000,000.
		values.put("date", System.currentTimeMillis() / 1000);
		values.put("duration", duration);
		getDatabase(ctx).insert("userStatistics", null, values);
	}

	/**
	 * Starts timing how long the user spends on an item. A timer started without an id is carried
	 * over to the id given later for the same action.
	 */
	public static void timeAction(Context ctx, String action, String id) {
		synchronized (timers) {
			// When an id is given, a timer started for the same action without an id moves to the
			// id's key and keeps its start time. For example, timeAction(a, null) at 1000 ms, then
			// timeAction(a, "42") at 4000 ms, keeps 1000 under the key of a with "42". Calling
			// again with the same key restarts the timer.
			Long start = id != null ? timers.remove(timerKey(action, null)) : null;
			timers.put(timerKey(action, id), start != null ? start : System.currentTimeMillis());
		}
	}

	/**
	 * Logs the action with the seconds since timeAction; nothing when it was not timed.
	 */
	public static void stopTimingAction(Context ctx, String action, String id) {
		Long start;
		synchronized (timers) {
			// The timer is removed under the lock, so two stops for one key log only once. The
			// insert runs outside the lock.
			start = timers.remove(timerKey(action, id));
		}
		if (start != null) {
			// For example, a timer started at 1000 ms and stopped at 6500 ms logs 5.5 seconds.
			logAction(ctx, action, id, null, (System.currentTimeMillis() - start) / 1000.0);
		}
	}

	private static String timerKey(String action, String id) {
		// String concatenation writes a null id as "null". That is the key timeAction removes when
		// an id-less timer gets its id.
		return action + "\n" + id;
	}

	/**
	 * serverId, title, date, duration, location and allowAddToSchedule of a schedule in the show
	 * database, or null.
	 */
	private static String[] getSchedule(Context ctx, long scheduleRowId) {
		// The LEFT JOIN still finds a schedule that has no session, with a null title.
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT schedules.serverId, sessions.title, schedules.date, schedules.duration, "
				+ "schedules.locationDescription, schedules.allowAddToSchedule FROM schedules LEFT JOIN sessions ON sessions.rowid = schedules.sessionId "
				+ "WHERE schedules.rowid = ?", new String[] { Long.toString(scheduleRowId) });
		String[] schedule = null;
		if (c.moveToFirst()) {
			// All six columns are read as text. Later code checks allowAddToSchedule against "0"
			// and puts date and duration in as text.
			schedule = new String[6];
			for (int i = 0; i < 6; i++) {
				schedule[i] = c.getString(i);
			}
		}
		c.close();
		return schedule;
	}

	public static boolean isScheduleBookmarked(Context ctx, long scheduleRowId) {
		String[] schedule = getSchedule(ctx, scheduleRowId);
		// A row with isDeleted 0 counts as bookmarked. An unknown schedule gives false.
		return schedule != null && queryHasResults(ctx, "SELECT rowid FROM userScheduleItems WHERE scheduleServerId = ? AND isDeleted <> 1",
				new String[] { schedule[0] });
	}

	/**
	 * Schedules the show does not let the user add (allowAddToSchedule = 0) can't be toggled.
	 */
	public static boolean canUnbookmarkSchedule(Context ctx, long scheduleRowId) {
		String[] schedule = getSchedule(ctx, scheduleRowId);
		// A null allowAddToSchedule counts as allowed, and only an exact "0" blocks. An unknown
		// schedule gives false.
		return schedule != null && (schedule[5] == null || !schedule[5].equals("0"));
	}

	public static void toggleScheduleBookmark(Context ctx, long scheduleRowId) {
		String[] schedule = getSchedule(ctx, scheduleRowId);
		if (schedule == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("scheduleServerId", schedule[0]);
		values.put("name", schedule[1]);
		values.put("date", schedule[2]);
		values.put("duration", schedule[3]);
		values.put("location", schedule[4]);
		// The new flag is the opposite of the current state. For example, with no row,
		// isScheduleBookmarked is false, so isDeleted is 0, the update matches no row and the
		// insert adds one.
		values.put("isDeleted", isScheduleBookmarked(ctx, scheduleRowId) ? 1 : 0);
		SQLiteDatabase database = getDatabase(ctx);
		// The update also refreshes name, date, duration and location from the show database.
		// inCalendar is not among the values, so it keeps its setting.
		if (database.update("userScheduleItems", values, "scheduleServerId = ?", new String[] { schedule[0] }) == 0) {
			database.insert("userScheduleItems", null, values);
		}
		// This runs after each toggle, both on and off. It only adds newly bookmarked items.
		exportScheduleToCalendar(ctx);
	}

	/**
	 * While Prefs exportEventsToCalendar is on, writes each item of the user's schedule that is not
	 * in the phone's calendar yet into its first calendar, as EventDetail copies one, and marks it
	 * inCalendar so it goes in once.
	 */
	private static void exportScheduleToCalendar(Context ctx) {
		// The preference is off when it is not set.
		if (!ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getBoolean("exportEventsToCalendar", false)) {
			return;
		}
		try {
			Cursor calendars = ctx.getContentResolver().query(Uri.parse("content://com.android.calendar/calendars"), new String[] { "_id", "name" }, null, null, null);
			// The first calendar the provider lists is used. With no calendar or a null cursor the
			// id stays 0 and the loop below does nothing. Exceptions, for example a refused
			// calendar permission, go to handleSilentException.
			int calendarId = calendars != null && calendars.moveToFirst() ? calendars.getInt(calendars.getColumnIndex("_id")) : 0;
			if (calendars != null) {
				calendars.close();
			}
			Cursor c = getDatabase(ctx).rawQuery("SELECT rowid, name, date, duration, location FROM userScheduleItems WHERE isDeleted <> 1 AND inCalendar = 0", null);
			// calendarId is tested first, so with no calendar the cursor is never read.
			while (calendarId > 0 && c.moveToNext()) {
				EventInfo info = new EventInfo();
				info.rowid = c.getLong(0);
				info.calendarId = calendarId;
				info.title = c.getString(1);
				info.dtstart = c.getLong(2) * 1000;
				// Dates are stored in seconds and durations in minutes, while the calendar takes
				// milliseconds. For example, a duration of 90 gives an end 5,400,000 ms after the
				// start.
				info.dtend = info.dtstart + c.getLong(3) * 60000;
				info.location = c.getString(4);
				CalendarAbstractor.getInstance().saveEvent(ctx, info);
				// Each item is marked right after its own save. If a save throws, the items
				// already saved stay marked and the rest are tried on the next export.
				getDatabase(ctx).execSQL("UPDATE userScheduleItems SET inCalendar = 1 WHERE rowid = ?", new Object[] { info.rowid });
			}
			c.close();
		} catch (Exception e) {
			FMApplication.handleSilentException(e);
		}
	}

	private static boolean isTagged(Context ctx, String table, String deletedColumn, String serverId) {
		// The table and column names are put into the SQL text and come only from this class's
		// callers. The server id is bound.
		return queryHasResults(ctx, "SELECT rowid FROM " + table + " WHERE serverId = ? AND " + deletedColumn + " = 0", new String[] { serverId });
	}

	/**
	 * Adds the item to the table, or flips the deleted flag of its row.
	 */
	private static void toggleTag(Context ctx, String table, String deletedColumn, String serverId, ContentValues values) {
		values.put("serverId", serverId);
		// The flag flips: a tagged item gets 1, while an untagged or removed item gets 0. An item
		// with no row is inserted with 0.
		values.put(deletedColumn, isTagged(ctx, table, deletedColumn, serverId) ? 1 : 0);
		SQLiteDatabase database = getDatabase(ctx);
		// The caller's values, such as the abstract's name, are written with the flag in both the
		// update and the insert.
		if (database.update(table, values, "serverId = ?", new String[] { serverId }) == 0) {
			database.insert(table, null, values);
		}
	}

	public static boolean isAbstractBookmarked(Context ctx, String serverId) {
		return isTagged(ctx, "userAbstractTags", "deleted", serverId);
	}

	public static void toggleAbstractBookmark(Context ctx, String serverId) {
		String name = null;
		// If the paper is not in the show database, the name stays null and the toggle still runs.
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM papers WHERE serverId = ?", new String[] { serverId });
		if (c.moveToFirst()) {
			name = c.getString(0);
		}
		c.close();
		toggleAbstractBookmark(ctx, name, serverId);
	}

	public static void toggleAbstractBookmark(Context ctx, String name, String serverId) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		toggleTag(ctx, "userAbstractTags", "deleted", serverId, values);
	}

	public static boolean isAbstractVisited(Context ctx, String serverId) {
		return isTagged(ctx, "userAbstractVisits", "deleted", serverId);
	}

	public static void toggleAbstractVisit(Context ctx, String serverId) {
		toggleTag(ctx, "userAbstractVisits", "deleted", serverId, new ContentValues());
	}

	public static boolean isExhibitorBookmarked(Context ctx, String serverId) {
		return isTagged(ctx, "userExhibitorBookmarks", "isDeleted", serverId);
	}

	public static void toggleExhibitorBookmark(Context ctx, String serverId) {
		toggleTag(ctx, "userExhibitorBookmarks", "isDeleted", serverId, new ContentValues());
	}

	public static boolean isExhibitorVisited(Context ctx, String serverId) {
		return isTagged(ctx, "userExhibitorVisits", "isDeleted", serverId);
	}

	public static void toggleExhibitorVisited(Context ctx, String serverId) {
		toggleTag(ctx, "userExhibitorVisits", "isDeleted", serverId, new ContentValues());
	}

	public static boolean isProductBookmarked(Context ctx, String serverId) {
		return isTagged(ctx, "userProductBookmarks", "isDeleted", serverId);
	}

	public static void toggleProductBookmark(Context ctx, String serverId) {
		toggleTag(ctx, "userProductBookmarks", "isDeleted", serverId, new ContentValues());
	}

	/**
	 * Bookmarks a premium document by the serverId of its row in the show database.
	 */
	public static void toggleDocumentBookmark(Context ctx, long documentRowId) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM premiumDocuments WHERE rowid = ?",
				new String[] { Long.toString(documentRowId) });
		// A rowid with no document toggles nothing.
		if (c.moveToFirst()) {
			toggleTag(ctx, "userDocumentBookmarks", "isDeleted", c.getString(0), new ContentValues());
		}
		c.close();
	}

	public static void addPremiumDocument(Context ctx, String orderId, String productId, int purchaseState, long purchaseTime) {
		ContentValues values = new ContentValues();
		values.put("orderId", orderId);
		values.put("productId", productId);
		values.put("purchaseState", purchaseState);
		values.put("purchaseTime", purchaseTime);
		SQLiteDatabase database = getDatabase(ctx);
		// Rows are keyed by orderId. A purchase reported again updates its row's state and time.
		if (database.update("userPremiumDocuments", values, "orderId = ?", new String[] { orderId }) == 0) {
			database.insert("userPremiumDocuments", null, values);
		}
	}

	public static void flagPhoto(Context ctx, String imageUrl) {
		ContentValues values = new ContentValues();
		values.put("url", imageUrl);
		// Each call adds a row, so flagging the same photo twice gives two rows.
		values.put("date", System.currentTimeMillis() / 1000);
		getDatabase(ctx).insert("userFlaggedPhotos", null, values);
	}

	/**
	 * The linkedIds of every note with text.
	 */
	public static ArrayList<String> fetchAllNoteLinkedIds(Context ctx) {
		ArrayList<String> ids = new ArrayList<String>();
		// length(notes) > 0 leaves out notes that are null or empty, because length(NULL) is NULL.
		Cursor c = getDatabase(ctx).rawQuery("SELECT DISTINCT linkedId FROM userNotes WHERE linkedId IS NOT NULL AND length(notes) > 0", null);
		while (c.moveToNext()) {
			ids.add(c.getString(0));
		}
		c.close();
		return ids;
	}

	/**
	 * Handouts (handoutId, type) with a bookmarked page or a page note. handoutId is the rowid of
	 * the handout in the show database's table of its type (session, exhibitor or product).
	 */
	public static List<PDFViewer.Handout> getHandoutsWithBookmarksOrNotes(Context ctx) {
		List<PDFViewer.Handout> handouts = new ArrayList<PDFViewer.Handout>();
		Cursor c = getDatabase(ctx).rawQuery("SELECT DISTINCT handoutId, type FROM userHandoutPages "
				+ "WHERE bookmarked = 1 OR length(noteText) > 0 ORDER BY type, handoutId", null);
		while (c.moveToNext()) {
			PDFViewer.Handout handout = new PDFViewer.Handout();
			handout.handoutId = c.getLong(0);
			handout.type = c.getString(1);
			handouts.add(handout);
		}
		c.close();
		return handouts;
	}

	public static String getHandoutName(Context ctx, long handoutId, String type) {
		String[] handout = PDFViewer.findHandout(ctx, type, "h.rowid = ?", Long.toString(handoutId));
		// Gives the first value of the row findHandout returns, or null when findHandout returns
		// null.
		return handout == null ? null : handout[0];
	}

	/**
	 * The handout's pages with a bookmark or a note, in page order; noteText is null without a
	 * note.
	 */
	public static List<PDFViewer.HandoutPage> getHandoutPages(Context ctx, PDFViewer.Handout handout) {
		List<PDFViewer.HandoutPage> pages = new ArrayList<PDFViewer.HandoutPage>();
		Cursor c = getDatabase(ctx).rawQuery("SELECT pageNumber, bookmarked, noteText, url FROM userHandoutPages "
				+ "WHERE handoutId = ? AND type = ? AND (bookmarked = 1 OR length(noteText) > 0) ORDER BY pageNumber",
				new String[] { Long.toString(handout.handoutId), handout.type });
		while (c.moveToNext()) {
			PDFViewer.HandoutPage page = new PDFViewer.HandoutPage();
			page.pageNumber = c.getInt(0);
			page.bookmarked = c.getInt(1) == 1;
			// An empty note is turned into null, the same as a missing one.
			page.noteText = c.isNull(2) || c.getString(2).length() == 0 ? null : c.getString(2);
			page.url = c.getString(3);
			pages.add(page);
		}
		c.close();
		return pages;
	}
}
