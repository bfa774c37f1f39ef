package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Schedule queries on the show database shared by the schedule screens.
 *
 * Sets of schedules are schedule rowids as strings. A session type is a typeId of the show
 * record's session_types; type "0" (or none) is the general schedule: the schedules whose
 * sessionType is NULL.
 */
public class FMDatabaseConveniences {

	private static final HashMap<String, Set<String>> finalSet = new HashMap<String, Set<String>>();

	public static void resetFinalSet() {
		synchronized (finalSet) {
			finalSet.clear();
		}
	}

	private static final String SCHEDULES = "SELECT schedules.rowid FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId ";

	private static boolean isGeneralType(String sessionTypeId) {
		return sessionTypeId == null || sessionTypeId.equals("0");
	}

	private static Set<String> querySet(Context ctx, String sql, String[] args) {
		Set<String> set = new HashSet<String>();
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery(sql, args);
		while (c.moveToNext()) {
			set.add(c.getString(0));
		}
		c.close();
		return set;
	}

	/**
	 * Appends the conditions on schedules (joined with sessions) for the session type and, when
	 * there are any, the tracks (tracks.serverId).
	 */
	private static void appendFilter(StringBuilder sql, ArrayList<String> trackServerIds, String sessionTypeId, ArrayList<String> args) {
		if (trackServerIds != null && !trackServerIds.isEmpty()) {
			sql.append(" AND sessions.rowid IN (SELECT trackSessions.sessionId FROM trackSessions "
					+ "INNER JOIN tracks ON tracks.rowid = trackSessions.trackId WHERE tracks.serverId IN (");
			for (int i = 0; i < trackServerIds.size(); i++) {
				sql.append(i == 0 ? "?" : ",?");
				args.add(trackServerIds.get(i));
			}
			sql.append("))");
		}
		if (isGeneralType(sessionTypeId)) {
			sql.append(" AND schedules.sessionType IS NULL");
		} else {
			sql.append(" AND sessions.typeId = ?");
			args.add(sessionTypeId);
		}
	}

	/**
	 * The schedules of the session type whose session is in one of the tracks (tracks.serverId);
	 * empty for no tracks.
	 */
	public static Set<String> schedulesMatchingTracks(Context ctx, ArrayList<String> trackServerIds, String sessionTypeId) {
		if (trackServerIds == null || trackServerIds.isEmpty()) {
			return new HashSet<String>();
		}
		ArrayList<String> args = new ArrayList<String>();
		StringBuilder sql = new StringBuilder(SCHEDULES + "WHERE 1");
		appendFilter(sql, trackServerIds, sessionTypeId, args);
		return querySet(ctx, sql.toString(), args.toArray(new String[args.size()]));
	}

	/**
	 * Every schedule of the session type, kept until resetFinalSet (a new show database resets it).
	 */
	public static Set<String> cachedSchedulesForSessionType(Context ctx, String sessionTypeId) {
		String key = isGeneralType(sessionTypeId) ? "0" : sessionTypeId;
		synchronized (finalSet) {
			Set<String> set = finalSet.get(key);
			if (set == null) {
				ArrayList<String> args = new ArrayList<String>();
				StringBuilder sql = new StringBuilder(SCHEDULES + "WHERE 1");
				appendFilter(sql, null, sessionTypeId, args);
				set = querySet(ctx, sql.toString(), args.toArray(new String[args.size()]));
				finalSet.put(key, set);
			}
			return new HashSet<String>(set);
		}
	}

	/**
	 * The listed schedules of the show day starting at dayStart: of the booth (a booths rowid)
	 * when one is given, else of the tracks, else of the session type; limited to scheduleIds
	 * when that is not empty. Columns: 0 schedules.rowid, 1 sessions.title, 2 date (s),
	 * 3 duration (min), 4 locationDescription, 5 sessions.title, 6 rowColor; by date and title.
	 */
	public static Cursor eventsOnDay(Context ctx, Date dayStart, ArrayList<String> trackServerIds, String sessionTypeId,
			ArrayList<String> scheduleIds, String boothId) {
		Calendar end = Calendar.getInstance(FMDatabase.getTimeZone(ctx));
		end.setTime(dayStart);
		end.add(Calendar.DAY_OF_MONTH, 1);
		ArrayList<String> args = new ArrayList<String>();
		args.add(Long.toString(dayStart.getTime() / 1000));
		args.add(Long.toString(end.getTimeInMillis() / 1000));

		StringBuilder sql = new StringBuilder("SELECT schedules.rowid, sessions.title, schedules.date, schedules.duration, "
				+ "schedules.locationDescription, sessions.title, schedules.rowColor FROM schedules "
				+ "INNER JOIN sessions ON sessions.rowid = schedules.sessionId ");
		if (boothId != null) {
			sql.append("INNER JOIN boothSchedules ON boothSchedules.scheduleId = schedules.rowid ");
		}
		sql.append("WHERE schedules.date >= ? AND schedules.date < ? AND (schedules.unlisted IS NULL OR schedules.unlisted = 0)");
		if (boothId != null) {
			sql.append(" AND boothSchedules.boothId = ?");
			args.add(boothId);
		} else {
			appendFilter(sql, trackServerIds, sessionTypeId, args);
		}
		if (scheduleIds != null && !scheduleIds.isEmpty()) {
			sql.append(" AND schedules.rowid IN (");
			for (int i = 0; i < scheduleIds.size(); i++) {
				sql.append(i == 0 ? "?" : ",?");
				args.add(scheduleIds.get(i));
			}
			sql.append(")");
		}
		sql.append(" ORDER BY schedules.date, UPPER(sessions.title)");
		return FMDatabase.getDatabase(ctx).rawQuery(sql.toString(), args.toArray(new String[args.size()]));
	}
}
