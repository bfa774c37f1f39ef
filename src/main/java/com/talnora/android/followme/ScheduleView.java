package com.talnora.android.followme;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A day's timeline of an exhibitor's free meeting slots; a tap on a slot tells the listeners.
 */
public class ScheduleView extends View {

	public List<Date> dates;

	public ScheduleView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	public static void addListener(Utils.ScheduleListener listener) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public void setMeetingSlots(ArrayList<Utils.MeetingBlock> slots) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public void setAttendeeInfo(String exhibitorServerId, String attendeeId) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public void setDates(ArrayList<Date> dates) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public void setCurrentDate(Date date) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
