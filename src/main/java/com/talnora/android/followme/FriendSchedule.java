/*
 * Reads the ids of a friend's shared schedules from the user database, looks those schedules up in
 * the show database, and builds an in-memory cursor of _id and "title @ date". The list, click
 * handling and detail launch are inherited from Friends; only the fields set in the constructor
 * and load differ.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The schedule a friend shares (extra "friendserverid"; user table friendSchedules, filled by the
 * friends sync): the friend's sessions in date order, "title @ date" as on a speaker's page. A
 * session opens EventDetail.
 */
public class FriendSchedule extends Friends {

	/**
	 * The fields are set before onCreate, where Friends reads them. The row _id is
	 * schedules.rowid, which EventDetail receives as "id".
	 */
	public FriendSchedule() {
		title = "Schedule";
		emptyKey = "noFriendSchedule";
		emptyText = "Your friend's schedule is empty.";
		detail = EventDetail.class;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedId(getIntent().getStringExtra("friendserverid"));
		Cursor friend = UserDatabase.getDatabase(this).rawQuery("SELECT firstName, lastName FROM friends WHERE serverId = ?",
				new String[] { String.valueOf(getIntent().getStringExtra("friendserverid")) });
		if (friend.moveToFirst())
			actionBar.setTitle(friend.getString(0) + " " + friend.getString(1));
		friend.close();
	}

	@Override
	Cursor load() {
		ArrayList<String> ids = new ArrayList<String>();
		StringBuilder in = new StringBuilder();
		// String.valueOf turns a missing extra into the text "null", so the queries match no rows
		// instead of binding a null argument.
		Cursor shared = UserDatabase.getDatabase(this).rawQuery("SELECT scheduleServerId FROM friendSchedules WHERE friendServerId = ?",
				new String[] { String.valueOf(getIntent().getStringExtra("friendserverid")) });
		while (shared.moveToNext()) {
			ids.add(shared.getString(0));
			// One placeholder per id, for example "?,?,?" for three ids; with no ids the IN list
			// is empty and no rows come back.
			in.append(in.length() > 0 ? ",?" : "?");
		}
		shared.close();

		MatrixCursor rows = new MatrixCursor(new String[] { "_id", "title" });
		SimpleDateFormat df = Utils.getDateTimeFormat(this);
		df.setTimeZone(FMDatabase.getTimeZone(this));
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT schedules.rowid, sessions.title, schedules.date FROM schedules "
				+ "INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.serverId IN (" + in + ") ORDER BY schedules.date",
				ids.toArray(new String[ids.size()]));
		while (c.moveToNext())
			rows.addRow(new Object[] { c.getLong(0), c.getString(1) + " @ " + df.format(new Date(c.getLong(2) * 1000)) });
		c.close();
		return rows;
	}
}
