/*
 * Inserts events into the device calendar through the calendar provider, using one lazily created
 * instance. saveEvent copies the EventInfo's calendar id, title, start, end and location into an
 * insert, and tags the event with the show database's time zone.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.provider.CalendarContract;

/**
 * Writes events into the device calendar (one instance), through the calendar provider, in the
 * show's time zone.
 */
public class CalendarAbstractor {

	private static CalendarAbstractor instance;

	/**
	 * Synchronized so that concurrent first calls create a single instance.
	 */
	public static synchronized CalendarAbstractor getInstance() {
		if (instance == null) {
			instance = new CalendarAbstractor();
		}
		return instance;
	}

	public void saveEvent(Context ctx, EventInfo info) {
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Events.CALENDAR_ID, info.calendarId);
		values.put(CalendarContract.Events.TITLE, info.title);
		values.put(CalendarContract.Events.DTSTART, info.dtstart);
		values.put(CalendarContract.Events.DTEND, info.dtend);
		values.put(CalendarContract.Events.EVENT_LOCATION, info.location);
		values.put(CalendarContract.Events.EVENT_TIMEZONE, FMDatabase.getTimeZone(ctx).getID());
		ctx.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
	}
}
