package com.talnora.android.followme;

import android.content.Context;

/**
 * Writes events into the device calendar (one instance).
 */
public class CalendarAbstractor {

	public static CalendarAbstractor getInstance() {
		throw new UnsupportedOperationException("SKELETON");
	}

	public void saveEvent(Context ctx, EventInfo info) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
