package com.talnora.android.followme;

/**
 * An event to write into the device calendar.
 */
public class EventInfo {
	public long rowid;
	public int calendarId;
	public String title;
	public long dtstart;
	public long dtend;
	public String location;
}
