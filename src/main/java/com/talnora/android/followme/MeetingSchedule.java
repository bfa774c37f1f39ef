/*
 * Shows an exhibitor's meeting availability as a day-by-day schedule and passes a chosen time slot
 * on to a meeting request screen. onCreate loads the exhibitor's staff JSON and turns each
 * member's meeting_slots and busy_slots into MeetingBlock lists with convertToMeetingBlock. It
 * then cuts the busy time out with handleConflicts and, when no single attendee is given, joins
 * every member's free time with mergeBlocks. The distinct days of the slots fill a spinner whose
 * selection drives the ScheduleView. The view's pick reaches eventScheduled, and a RESULT_OK from
 * the request screen finishes this activity with the same result.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.talnora.android.followme.npe.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingSchedule extends TimedDualPaneActivity implements AdapterView.OnItemSelectedListener, Utils.ScheduleListener {
	
	/**
	 * Server id of the exhibitor whose staff are scheduled; it is read from the launching intent
	 * and reused for the JSON lookup, the timing id and the schedule view.
	 */
	private String exhibitorServerId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedule_meeting);
		actionBar.setTitle(SyncEngine.localizeString(this, "Schedule Meeting"));
		Bundle extras = getIntent().getExtras();
		exhibitorServerId = extras.getString("exhibitorserverid");
		String attendeeID = "";
		setTimedAction("Meeting Schedule");
		setTimedId(exhibitorServerId);
		// Day label in the event time zone, such as "Tuesday, Mar 4"; it is both the spinner text
		// and the key that keeps one entry per day.
		final SimpleDateFormat dayFormatter = new SimpleDateFormat("EEEE',' MMM d");
		dayFormatter.setTimeZone(FMDatabase.getTimeZone(this));
		// allDates and formattedDates grow in step, holding one start-of-day Date for each
		// distinct label.
		final ArrayList<Date> allDates = new ArrayList<Date>();
		final ArrayList<String> formattedDates = new ArrayList<String>();
		final ScheduleView scheduleView = (ScheduleView) findViewById(R.id.schscheduleview);

		// With an attendeeid extra, only that staff member's slots are shown; otherwise all staff
		// are combined in the else branch.
		if(extras.containsKey("attendeeid")){
			attendeeID = extras.getString("attendeeid");			
			JSONObject staffMember = getAttendeeInfo(attendeeID);
			
			JSONArray jsonArray = staffMember.optJSONArray("meeting_slots");
			ArrayList<Utils.MeetingBlock> meetingSlots = convertToMeetingBlock(jsonArray, attendeeID);
			
			jsonArray = staffMember.optJSONArray("busy_slots");
			ArrayList<Utils.MeetingBlock> busySlots = convertToMeetingBlock(jsonArray, attendeeID);
			
			// The view gets the free pieces left after busy time is removed, but the day list
			// below is built from the untrimmed meeting slots, so a day stays listed even when
			// busy time fills it.
			scheduleView.setMeetingSlots(handleConflicts(meetingSlots, busySlots, attendeeID));
			
			Date[] startTimes = new Date[meetingSlots.size()];
			Date[] endTimes = new Date[meetingSlots.size()];
			for (int i = 0; i < meetingSlots.size(); i++) {
				Calendar c = new GregorianCalendar(FMDatabase.getTimeZone(this));
				Date start = meetingSlots.get(i).start;
				Date end = meetingSlots.get(i).end;
				// c holds the slot start with hour and minute zeroed in the event time zone, and
				// it becomes that day's entry in allDates.
				c.setTime(start);
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.set(Calendar.MINUTE, 0);
				if(start != null && end != null){	
					startTimes[i] = start;
					endTimes[i] = end;
					String startFormatted = dayFormatter.format(start);
					// A label seen before means the day is already listed, so only the first slot
					// of each day adds a Date.
					if(!formattedDates.contains(startFormatted)) {
						allDates.add(c.getTime());
						formattedDates.add(startFormatted);
					}
				}
			}

			scheduleView.setAttendeeInfo(exhibitorServerId, attendeeID);

			// Registers this activity as a schedule listener; eventScheduled is the callback it
			// implements.
			ScheduleView.addListener(this);
			
			registerForContextMenu(scheduleView);
			
			final Spinner spinner = (Spinner) findViewById(R.id.schdaypicker);
			
			// Labels are ordered by parsing them back with the year-less day formatter, so order
			// comes from the month and day it recovers, and a label that fails to parse compares
			// as equal. Both lists are sorted because onItemSelected uses a spinner position as an
			// index into the view's dates.
			Collections.sort(formattedDates, new Comparator<String>() {
				@Override
				public int compare(String o1, String o2) {
					int i = 0;
					
					try {
						i = dayFormatter.parse(o1).compareTo(dayFormatter.parse(o2));	
					} catch (ParseException e) {
						//DO Nothing
					}
					return i;
				}
			});
			
			// Chronological order, so that it lines up with the sorted labels.
			Collections.sort(allDates, new Comparator<Date>() {
				@Override
				public int compare(Date o1, Date o2) {
					return o1.compareTo(o2);
				}
			});

			ArrayAdapter<String> dayAdapter = new FormattedListArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, formattedDates);
			scheduleView.setDates(allDates);
			dayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(dayAdapter);
			spinner.setOnItemSelectedListener(this); 			
		}else{
			// Every staff member is processed; a member whose JSON throws is logged and skipped
			// while the rest still load.
			JSONArray allStaff = getAttendeeInfo();

			ArrayList<Date> availabilityStartTimes = new ArrayList<Date>();
			ArrayList<Date> availabilityEndTimes = new ArrayList<Date>();
			ArrayList<Utils.MeetingBlock> allMeetingSlots = new ArrayList<Utils.MeetingBlock>();

			for (int j = 0; j < allStaff.length(); j++) {
				try {
					JSONObject oneStaff = allStaff.getJSONObject(j);
					JSONArray oneStaffMeetings = oneStaff.optJSONArray("meeting_slots");
					ArrayList<Utils.MeetingBlock> oneMemberAvailability = convertToMeetingBlock(
							oneStaffMeetings, oneStaff.optString("attendee_id"));
					
					ArrayList<Utils.MeetingBlock> oneMemberBusySlots = convertToMeetingBlock(
							oneStaff.optJSONArray("busy_slots"), oneStaff.optString("attendee_id"));
					
					// Each member's busy time is cut from that member's own slots before pooling,
					// because handleConflicts matches blocks by attendee id.
					allMeetingSlots.addAll(handleConflicts(oneMemberAvailability, oneMemberBusySlots, oneStaff.optString("attendee_id")));
					
					
					for (int i = 0; i < oneMemberAvailability.size(); i++) {
						Date start = oneMemberAvailability.get(i).start;
						Date end = oneMemberAvailability.get(i).end;
						Calendar c = new GregorianCalendar(FMDatabase.getTimeZone(this));
						c.setTime(start);
						c.set(Calendar.HOUR_OF_DAY, 0);
						
						if (start != null && end != null) {
							availabilityStartTimes.add(i, start);
							availabilityEndTimes.add(i, end);
							String startFormatted = dayFormatter.format(start);
							if (!formattedDates.contains(startFormatted)) {
								allDates.add(c.getTime());
								formattedDates.add(startFormatted);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}				
			
			// Overlapping free slots from different members become one block, so the view shows
			// when someone is free rather than who.
			ArrayList<Utils.MeetingBlock> mergedMeetingSlots = mergeBlocks(allMeetingSlots);
			
			scheduleView.setMeetingSlots(mergedMeetingSlots);
			
			registerForContextMenu(scheduleView);
	
			final Spinner spinner = (Spinner) findViewById(R.id.schdaypicker);
			
			// attendeeID is still the empty string in this branch.
			scheduleView.setAttendeeInfo(exhibitorServerId, attendeeID);
	
			ScheduleView.addListener(this);
			
			Collections.sort(formattedDates, new Comparator<String>() {
				@Override
				public int compare(String o1, String o2) {
					int i = 0;
					
					try {
						i = dayFormatter.parse(o1).compareTo(dayFormatter.parse(o2));	
					} catch (ParseException e) {
						//DO Nothing
					}
					return i;
				}
			});
			
			Collections.sort(allDates, new Comparator<Date>() {
				@Override
				public int compare(Date o1, Date o2) {
					return o1.compareTo(o2);
				}
			});
	
			ArrayAdapter<String> dayAdapter = new FormattedListArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, formattedDates);
			scheduleView.setDates(allDates);
			dayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(dayAdapter);
			spinner.setOnItemSelectedListener(this); 
		}
	}
	
	
	/**
	 * Joins overlapping or touching blocks into their union. The returned list is new, but it
	 * holds the same block objects, so the caller's blocks have their bounds widened and their
	 * attendeeId set to null in place. Blocks overlap when any endpoint of one lies within the
	 * other, inclusive, so 9:00–10:00 and 10:00–11:00 become 9:00–11:00. A list of fewer than two
	 * blocks comes back unchanged.
	 */
	private ArrayList<Utils.MeetingBlock> mergeBlocks(ArrayList<Utils.MeetingBlock> allBlocks) {
		ArrayList<Utils.MeetingBlock> newBlocks = new ArrayList<Utils.MeetingBlock>();
		
		newBlocks.addAll(allBlocks);
		
		int i = 0;
		while (i < newBlocks.size() - 1) {
			boolean foundIntersection = false;
			Utils.MeetingBlock iBlock = newBlocks.get(i);
			iBlock.attendeeId = null;
			int j = i + 1;
			while (j < newBlocks.size()) {
				Utils.MeetingBlock jBlock = newBlocks.get(j);
				jBlock.attendeeId = null;
				// Example: A 9:00–10:00, B 12:00–13:00, C 9:30–12:30. A skips B, absorbs C to
				// become 9:00–12:30, and the rescan then lets it absorb B to become 9:00–13:00.
				if(iBlock.end.compareTo(jBlock.start) >= 0 && iBlock.end.compareTo(jBlock.end) <= 0 ||
						iBlock.start.compareTo(jBlock.start) >= 0  && iBlock.start.compareTo(jBlock.end) <= 0 ||
						jBlock.end.compareTo(iBlock.start) >= 0 && jBlock.end.compareTo(iBlock.end) <= 0 ||
						jBlock.start.compareTo(iBlock.start) >= 0 && jBlock.start.compareTo(iBlock.end) <= 0)
				{	
					iBlock.start = new Date(Math.min(iBlock.start.getTime(), jBlock.start.getTime()));
					iBlock.end = new Date(Math.max(iBlock.end.getTime(), jBlock.end.getTime()));
					newBlocks.remove(jBlock);
					foundIntersection = true;
					// the removed block's successor now sits at index j
					continue;
				}
				j++;
			}
			// a merged block has grown, so check it again against the rest
			if (!foundIntersection) {
				i++;
			}
		}
		return newBlocks;
	}
	
	/**
	 * Subtracts one attendee's busy blocks from the same attendee's meeting blocks and returns the
	 * free pieces, each tagged with attendeeid; blocks for other attendees in either list are
	 * ignored. busyList is sorted in place, so the caller's list order changes. A meeting block is
	 * trimmed at the front, trimmed at the back, split around a busy block strictly inside it, or
	 * dropped when one busy block covers all of it.
	 */
	public static ArrayList<Utils.MeetingBlock> handleConflicts(ArrayList<Utils.MeetingBlock> meetingList, ArrayList<Utils.MeetingBlock> busyList, String attendeeid){
		ArrayList<Utils.MeetingBlock> finalSlots = new ArrayList<Utils.MeetingBlock>();

		Utils.MeetingBlock meetingBlock, block;
		Date meetingStart, meetingEnd, busyStart, busyEnd;
		Iterator<Utils.MeetingBlock> msi;
		Iterator<Utils.MeetingBlock> bsi;
		boolean validSlot;
		// By start, so each piece is emitted after every earlier busy block has trimmed it.
		Collections.sort(busyList, new Comparator<Utils.MeetingBlock>() {
			@Override
			public int compare(Utils.MeetingBlock o1, Utils.MeetingBlock o2) {
				return o1.start.compareTo(o2.start);
			}
		});
		msi = meetingList.iterator();
		while (msi.hasNext()) {
			meetingBlock = msi.next();
			if(!meetingBlock.attendeeId.equals(attendeeid)) continue;
			meetingStart = meetingBlock.start;
			meetingEnd = meetingBlock.end;
			validSlot = true;
			bsi = busyList.iterator();
			while(bsi.hasNext()) {
				block = bsi.next();
				if(!block.attendeeId.equals(attendeeid)) continue;
				busyStart = block.start;
				busyEnd = block.end;
				// Touching is not overlap: a busy block ending exactly at meetingStart leaves the
				// slot as it is.
				if (busyEnd.compareTo(meetingStart) <= 0 || busyStart.compareTo(meetingEnd) >= 0) {
					// the two blocks do not have an overlapping time
					continue;
				}else if (busyStart.compareTo(meetingStart) <= 0) {
					if (busyEnd.compareTo(meetingEnd) < 0) {
						meetingStart = busyEnd;
						continue;
					} else {
						validSlot = false;
						break;
					}
				} else if (busyStart.compareTo(meetingStart) > 0  && busyEnd.compareTo(meetingEnd) < 0) {
					block = new Utils.MeetingBlock(meetingStart, busyStart);
					block.attendeeId = attendeeid;
					finalSlots.add(block);
					meetingStart = busyEnd;
				} else {
					// The busy block starts inside the slot and runs to or past its end; later
					// busy blocks start no earlier, so they can no longer overlap.
					meetingEnd = busyStart;
					continue;
				}
			}
			if (validSlot) {
				block = new Utils.MeetingBlock(meetingStart, meetingEnd);
				block.attendeeId = attendeeid;
				finalSlots.add(block);
			}
		}
		return finalSlots;
	}

	/**
	 * Returns the staff JSON array, or null if fetching it throws.
	 */
	private JSONArray getAttendeeInfo(){
		JSONArray attendees = null;
		try {
			attendees = SyncEngine.getMeetingJSON(this, exhibitorServerId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return attendees;
	}
	/**
	 * Linear search by attendee_id that returns null when nothing matches; an entry that fails to
	 * read is logged and skipped.
	 */
	private JSONObject getAttendeeInfo(String attendeeID){
		JSONArray allStaff = getAttendeeInfo();
		for (int i = 0; i < allStaff.length(); i++) {
			JSONObject jsonObject;
			try {
				jsonObject = allStaff.getJSONObject(i);
				if(jsonObject.optString("attendee_id").equals(attendeeID)) return jsonObject;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		ScheduleView scheduleView = (ScheduleView) findViewById(R.id.schscheduleview);
		// The spinner position indexes the view's dates, so those dates must be in the same order
		// as the spinner labels.
		scheduleView.setCurrentDate(scheduleView.dates.get(position));
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		// Back reports RESULT_CANCELED and finishes, and the key event still goes to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases drawable callbacks and child views across the whole layout as the activity goes
		// away.
		unbindDrawables(findViewById(R.id.rootlayout));
		System.gc();
	}
	
	/**
	 * Recurses into children before removing a group's views. AdapterView is skipped for
	 * removeAllViews because that call throws UnsupportedOperationException there.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			if (!(view instanceof AdapterView)) {
				((ViewGroup) view).removeAllViews();
			}
		}
	}

	/**
	 * Receives the slot picked in the schedule view and sends its start and end to
	 * MeetingRequestDetail as epoch milliseconds in a small JSON string. The attendee comes from
	 * the block rather than from the attendeeid argument, and a meetingid from this screen's
	 * intent is passed through.
	 */
	public void eventScheduled(Utils.MeetingBlock meetingBlock, String exhibitorserverid, String attendeeid) {
		Intent i = new Intent(this, MeetingRequestDetail.class);
		JSONObject oneBlock = new JSONObject();
		try {
			oneBlock.put("start_time", meetingBlock.start.getTime());
			oneBlock.put("end_time", meetingBlock.end.getTime());
			
			i.putExtra("meetingjson", oneBlock.toString());
			i.putExtra("exhibitorserverid", exhibitorserverid);
			i.putExtra("attendeeid", meetingBlock.attendeeId);
			if(getIntent().getExtras().containsKey("meetingid")){
				i.putExtra("meetingid", getIntent().getExtras().getString("meetingid"));
			}
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(i, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A completed request closes this screen too, passing RESULT_OK back to its caller.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	
	/**
	 * Reads start_time and end_time from each entry, or start and end when start_time is absent,
	 * and turns them into Dates with Date(String). A null array gives an empty list, and an entry
	 * that fails to read or parse is logged and skipped. Each block is tagged with attendeeid.
	 */
	public static ArrayList<Utils.MeetingBlock> convertToMeetingBlock(JSONArray jsonArray, String attendeeid){
		ArrayList<Utils.MeetingBlock> convertedBlocks = new ArrayList<Utils.MeetingBlock> ();
		for(int i=0;jsonArray != null && i<jsonArray.length(); i++){
			JSONObject oneBlock;
			try {
				oneBlock = jsonArray.getJSONObject(i);
				Date startUTC;
				Date endUTC;
				if(oneBlock.has("start_time")) {
					startUTC = new Date(oneBlock.optString("start_time"));
					endUTC = new Date(oneBlock.optString("end_time"));
				} else {
					startUTC = new Date(oneBlock.optString("start"));
					endUTC = new Date(oneBlock.optString("end"));
				}
				

				Utils.MeetingBlock block = new Utils.MeetingBlock(startUTC, endUTC);
				block.attendeeId = attendeeid;
				convertedBlocks.add(block);
			} catch (Exception e) {
				e.printStackTrace();
			}

			
		}
		return convertedBlocks;
	}
}
