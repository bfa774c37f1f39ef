package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

/**
 * Schedule queries on the show database shared by the schedule screens.
 */
public class FMDatabaseConveniences {

	public static void resetFinalSet() {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static Set<String> schedulesMatchingTracks(Context ctx, ArrayList<String> trackServerIds, String sessionTypeId) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static Set<String> cachedSchedulesForSessionType(Context ctx, String sessionTypeId) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static Cursor eventsOnDay(Context ctx, Date dayStart, ArrayList<String> trackServerIds, String sessionTypeId,
			ArrayList<String> scheduleIds, String boothId) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
