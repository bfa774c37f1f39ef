package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;

/**
 * The details of an attendee named by attendee id (extra "attendeeId", from attendee://<id> links
 * of the pages): the person page of the people row with that attendee_id.
 */
public class MeetingAttendeeDetail extends PersonDetail {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT rowid FROM people WHERE attendee_id = ?",
				new String[] { String.valueOf(getIntent().getStringExtra("attendeeId")) });
		if (c.moveToFirst()) {
			getIntent().putExtra("id", c.getLong(0));
		}
		c.close();
		super.onCreate(savedInstanceState);
	}
}
