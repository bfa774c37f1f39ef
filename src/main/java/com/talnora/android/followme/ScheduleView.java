/*
 * Lays out one day's meeting slots as a vertical column of buttons inside a scroll view.
 * setMeetingSlots sorts a copy of the blocks by start time, and setDates and setCurrentDate choose
 * the day; each of these redraws through showSlots. A tapped slot goes to every listener in a
 * static list shared by all instances, along with the ids set by setAttendeeInfo.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * A day's timeline of an exhibitor's free meeting slots; a tap on a slot tells the listeners.
 *
 * The free blocks of the current date are cut into meeting slots of SLOT_MINUTES (a shorter rest
 * is a slot of its own), one button each in time order, with times in the show's time zone.
 */
public class ScheduleView extends ScrollView {

	static final int SLOT_MINUTES = 30;

	public List<Date> dates;

	/**
	 * Static, so the listeners are shared by every ScheduleView and outlive any one screen.
	 */
	private static final ArrayList<Utils.ScheduleListener> listeners = new ArrayList<Utils.ScheduleListener>();
	private final LinearLayout column;
	private ArrayList<Utils.MeetingBlock> slots = new ArrayList<Utils.MeetingBlock>();
	private String exhibitorServerId, attendeeId;
	private Date currentDate;

	public ScheduleView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		column = new LinearLayout(ctx);
		column.setOrientation(LinearLayout.VERTICAL);
		addView(column);
	}

	public static void addListener(Utils.ScheduleListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void setMeetingSlots(ArrayList<Utils.MeetingBlock> slots) {
		// Copied before sorting, so the caller's list keeps its order.
		this.slots = new ArrayList<Utils.MeetingBlock>(slots);
		Collections.sort(this.slots, new Comparator<Utils.MeetingBlock>() {
			public int compare(Utils.MeetingBlock a, Utils.MeetingBlock b) {
				return a.start.compareTo(b.start);
			}
		});
		showSlots();
	}

	public void setAttendeeInfo(String exhibitorServerId, String attendeeId) {
		this.exhibitorServerId = exhibitorServerId;
		this.attendeeId = attendeeId;
	}

	public void setDates(ArrayList<Date> dates) {
		this.dates = dates;
		// Only the first call with a non-empty list picks a day; later calls keep the day already
		// shown.
		if (currentDate == null && !dates.isEmpty()) {
			setCurrentDate(dates.get(0));
		}
	}

	public void setCurrentDate(Date date) {
		currentDate = date;
		showSlots();
	}

	private void showSlots() {
		column.removeAllViews();
		if (currentDate == null) {
			return;
		}
		Context ctx = getContext();
		Date day = FMDatabase.floorDateToDay(ctx, currentDate);
		SimpleDateFormat time = Utils.getTimeFormat(ctx);
		time.setTimeZone(FMDatabase.getTimeZone(ctx));
		for (Utils.MeetingBlock block : slots) {
			// Walks each block in SLOT_MINUTES steps. A block from 09:00 to 10:15 yields
			// 09:00-09:30, 09:30-10:00 and 10:00-10:15, the last slot being cut at the block end.
			for (long t = block.start.getTime(); t < block.end.getTime(); t += SLOT_MINUTES * 60000L) {
				// A slot is kept only when its start floors to the same day as the current date,
				// so a block that crosses midnight splits across two days.
				if (!FMDatabase.floorDateToDay(ctx, new Date(t)).equals(day)) {
					continue;
				}
				final Utils.MeetingBlock slot = new Utils.MeetingBlock(new Date(t), new Date(Math.min(t + SLOT_MINUTES * 60000L, block.end.getTime())));
				slot.attendeeId = block.attendeeId;
				Button button = new Button(ctx);
				button.setText(time.format(slot.start) + " - " + time.format(slot.end));
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Iterates a copy, so removing a finished screen does not disturb the
						// loop.
						for (Utils.ScheduleListener listener : new ArrayList<Utils.ScheduleListener>(listeners)) {
							// screens register and never leave: a closed one is dropped here
							if (listener instanceof Activity && ((Activity) listener).isFinishing()) {
								listeners.remove(listener);
							} else {
								listener.eventScheduled(slot, exhibitorServerId, attendeeId);
							}
						}
					}
				});
				column.addView(button);
			}
		}
		// When no slot falls on the day, a text line fills the otherwise empty column.
		if (column.getChildCount() == 0) {
			TextView none = new TextView(ctx);
			none.setText(SyncEngine.localizeString(ctx, "noFreeSlots", "No free time on this day.", "Meetings"));
			column.addView(none);
		}
	}
}
