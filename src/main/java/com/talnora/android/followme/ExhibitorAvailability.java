/*
 * Lets a linked staff member pick the hours they meet visitors and posts them to the server. A
 * background load fetches the exhibitor's meeting JSON and takes the meeting_slots of the staff
 * entry whose attendee_id is linkedStaffId. It then makes one row per hour from FIRST_HOUR to
 * LAST_HOUR, in show time, for each distinct schedule day, checking the rows a slot fully covers.
 * The hours list holds each row's start in ms by list position and is shared by the load and Save.
 * Save merges runs of checked hours into UTC-formatted slots, posts them as "availability" and
 * closes on success.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import com.talnora.android.followme.npe.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * A linked staff member (Prefs linkedStaffId, linkedStaffExhibitorId) sets the hours they can meet
 * visitors: one row per hour (FIRST_HOUR to LAST_HOUR, show time) of each day with sessions,
 * checked where the server's meeting slots hold it. Saving sends the checked hours, runs of
 * hours joined, as the staff member's meeting slots.
 */
public class ExhibitorAvailability extends TimedDualPaneActivity implements View.OnClickListener {

	/**
	 * LAST_HOUR is exclusive: ten rows a day, the last starting at 17:00.
	 */
	private static final int FIRST_HOUR = 8, LAST_HOUR = 18;

	private final ArrayList<Long> hours = new ArrayList<Long>();
	private SimpleDateFormat slotFormat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.availability);
		setTimedAction("Set Availability");
		actionBar.setTitle(SyncEngine.localizeString(this, "Set Availability"));
		// Slot times go to the server as UTC text whatever the show's zone.
		slotFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss 'UTC'", Locale.US);
		slotFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Button save = (Button) findViewById(R.id.save_button);
		save.setText(SyncEngine.localizeString(this, "Save"));
		save.setOnClickListener(this);
		new LoadTask().execute();
	}

	private SharedPreferences prefs() {
		return ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE);
	}

	private class LoadTask extends AsyncTask<Void, Void, ArrayList<String>> {
		/**
		 * Filled in the background and read in onPostExecute, after the list exists.
		 */
		private final ArrayList<Integer> checked = new ArrayList<Integer>();

		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			Context ctx = ExhibitorAvailability.this;
			String exhibitor = prefs().getString("linkedStaffExhibitorId", "");
			SyncEngine.downloadMeetingJSON(ctx, exhibitor);
			JSONArray staff = SyncEngine.getMeetingJSON(ctx, exhibitor);
			ArrayList<Utils.MeetingBlock> slots = new ArrayList<Utils.MeetingBlock>();
			for (int i = 0; i < staff.length(); i++) {
				JSONObject member = staff.optJSONObject(i);
				// When no entry matches, slots stays empty and no hour is checked; when several
				// match, the last one wins.
				if (member.optString("attendee_id").equals(prefs().getString("linkedStaffId", "")) && member.optJSONArray("meeting_slots") != null) {
					slots = MeetingSchedule.convertToMeetingBlock(member.optJSONArray("meeting_slots"), null);
				}
			}
			TimeZone zone = FMDatabase.getTimeZone(ctx);
			TreeSet<Long> days = new TreeSet<Long>();
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT date FROM schedules", null);
			while (c.moveToNext()) {
				// The TreeSet keeps days unique and ascending, which sets the row order.
				days.add(FMDatabase.floorDateToDay(ctx, new Date(c.getLong(0) * 1000)).getTime());
			}
			c.close();
			SimpleDateFormat label = new SimpleDateFormat("EEE MMM d, HH:mm", Locale.getDefault());
			label.setTimeZone(zone);
			ArrayList<String> labels = new ArrayList<String>();
			hours.clear();
			for (long day : days) {
				// A calendar in the show's zone makes HOUR_OF_DAY h mean h o'clock show time.
				Calendar hour = Calendar.getInstance(zone);
				hour.setTimeInMillis(day);
				for (int h = FIRST_HOUR; h < LAST_HOUR; h++) {
					hour.set(Calendar.HOUR_OF_DAY, h);
					long start = hour.getTimeInMillis();
					if (inSlots(slots, start)) {
						// The size before the add is the position this row will get.
						checked.add(hours.size());
					}
					hours.add(start);
					labels.add(label.format(start));
				}
			}
			return labels;
		}

		@Override
		protected void onPostExecute(ArrayList<String> labels) {
			setListAdapter(new ArrayAdapter<String>(ExhibitorAvailability.this, android.R.layout.simple_list_item_multiple_choice, labels));
			for (int i : checked) {
				getListView().setItemChecked(i, true);
			}
			if (!checked.isEmpty()) {
				// Scrolls to the first checked hour.
				getListView().setSelection(checked.get(0));
			}
		}
	}

	private static boolean inSlots(ArrayList<Utils.MeetingBlock> slots, long start) {
		for (Utils.MeetingBlock slot : slots) {
			// The whole hour must fit in one block: a block from 9:00 to 10:30 covers the 9:00 row
			// but not the 10:00 row.
			if (slot.start.getTime() <= start && start + 3600000 <= slot.end.getTime()) {
				return true;
			}
		}
		return false;
	}

	public void onClick(View v) {
		final JSONArray slots = new JSONArray();
		SparseBooleanArray checked = getListView().getCheckedItemPositions();
		JSONObject slot = null;
		long end = 0;
		try {
			for (int i = 0; i < hours.size(); i++) {
				if (!checked.get(i)) {
					continue;
				}
				// A new slot starts when the previous checked hour did not end where this one
				// begins. Checked 9, 10 and 12 give slots 9–11 and 12–13.
				if (slot == null || hours.get(i) != end) {
					slot = new JSONObject();
					slot.put("start_time", slotFormat.format(hours.get(i)));
					slots.put(slot);
				}
				// Each further hour in a run pushes the open slot's end_time out by one hour.
				end = hours.get(i) + 3600000;
				slot.put("end_time", slotFormat.format(end));
			}
		} catch (Exception e) {
			FMApplication.handleSilentException(e);
		}
		// The post runs off the main thread with body {"meeting_slots": [...]}; any non-null reply
		// counts as saved.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					JSONObject body = new JSONObject();
					body.put("meeting_slots", slots);
					return SyncEngine.post(ExhibitorAvailability.this, "availability", body) != null;
				} catch (Exception e) {
					FMApplication.handleSilentException(e);
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean saved) {
				Toast.makeText(ExhibitorAvailability.this, SyncEngine.localizeString(ExhibitorAvailability.this, saved ? "Availability saved" : "Your availability could not be saved"), Toast.LENGTH_SHORT).show();
				// On failure the screen stays open, so the user can save again.
				if (saved) {
					finish();
				}
			}
		}.execute();
	}
}
