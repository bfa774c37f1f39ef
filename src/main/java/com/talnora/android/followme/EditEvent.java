/*
 * Builds its form in code inside a ScrollView: name, location, a day spinner, a time picker, a
 * length spinner and Save. An "exhibitor" extra prefills the name as "Visit" plus the exhibitor's
 * name, and the location as its booth caption. Save joins the chosen day with the picked hour and
 * minute in the show's time zone. It inserts a userScheduleItems row with the start in seconds,
 * the length in minutes and the exhibitor's serverId, which is null without one.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A personal item for the user's schedule (userScheduleItems): its name, place, day, start and
 * length. Opened for an exhibitor (extras "exhibitor" rowid, "editable") it starts as a visit to
 * the exhibitor's booth. The days offered are the show's days with sessions; Save returns
 * RESULT_OK.
 */
public class EditEvent extends TimedDualPaneActivity {

	private static final String CAPTION_CONTEXT = "Events";
	/**
	 * Lengths in minutes, in the spinner's order, so the spinner position indexes this array.
	 */
	private static final int[] DURATIONS = { 15, 30, 45, 60, 90, 120 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Edit Event");
		actionBar.setTitle(SyncEngine.localizeString(this, "Add to Schedule", "Add to Schedule", CAPTION_CONTEXT));
		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(form);
		setContentView(scroll);

		String exhibitorServerId = null, name = "", location = "";
		if (extras != null && extras.containsKey("exhibitor")) {
			// The LEFT JOINs keep an exhibitor without a booth, whose NULL caption becomes an
			// empty location. With several booths, only the first row is used.
			Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT exhibitors.serverId, exhibitors.name, booths.fullCaption FROM exhibitors "
					+ "LEFT JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid LEFT JOIN booths ON booths.rowid = boothExhibitors.boothId "
					+ "WHERE exhibitors.rowid = ?", new String[] { Long.toString(extras.getLong("exhibitor")) });
			if (c.moveToFirst()) {
				exhibitorServerId = c.getString(0);
				setTimedId(exhibitorServerId);
				name = SyncEngine.localizeString(this, "Visit", "Visit", CAPTION_CONTEXT) + " " + c.getString(1);
				location = c.isNull(2) ? "" : c.getString(2);
			}
			c.close();
		}
		final EditText nameText = field(form, "Name", name);
		final EditText locationText = field(form, "Location", location);

		final ArrayList<Date> days = new ArrayList<Date>();
		ArrayList<String> dayNames = new ArrayList<String>();
		SimpleDateFormat dateFormat = Utils.getDateFormat(this);
		dateFormat.setTimeZone(FMDatabase.getTimeZone(this));
		Date today = FMDatabase.floorDateToDay(this, new Date());
		int selected = -1;
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT date FROM schedules ORDER BY date", null);
		while (c.moveToNext()) {
			// Schedule dates are in seconds, hence the factor 1000. Flooring to the day folds many
			// sessions into one entry.
			Date day = FMDatabase.floorDateToDay(this, new Date(c.getLong(0) * 1000));
			// Rows come ordered by date, so days stay ascending, and equal floored dates are
			// skipped.
			if (!days.contains(day)) {
				days.add(day);
				dayNames.add(dateFormat.format(day));
				// Selects the first day not before today; for days 10, 11, 12 and today 11, that
				// is index 1.
				if (selected < 0 && !day.before(today)) selected = days.size() - 1;
			}
		}
		c.close();
		final Spinner daySpinner = new Spinner(this);
		daySpinner.setAdapter(new FormattedListArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, dayNames));
		// When every day is past, the last day is selected.
		daySpinner.setSelection(selected < 0 ? days.size() - 1 : selected);
		form.addView(daySpinner);

		final TimePicker timePicker = new TimePicker(this);
		form.addView(timePicker);
		final Spinner durationSpinner = new Spinner(this);
		ArrayList<String> durations = new ArrayList<String>();
		for (int minutes : DURATIONS) durations.add(Utils.getDurationAsString(this, minutes));
		durationSpinner.setAdapter(new FormattedListArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, durations));
		// Position 1 is 30 minutes.
		durationSpinner.setSelection(1);
		form.addView(durationSpinner);

		Button save = new Button(this);
		save.setText(SyncEngine.localizeString(this, "Save", "Save", CAPTION_CONTEXT));
		form.addView(save);
		final String exhibitor = exhibitorServerId;
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no days or a blank name, nothing is saved and the form stays open.
				if (days.isEmpty() || nameText.getText().toString().trim().length() == 0) {
					return;
				}
				// A calendar in the show's zone makes the picked hour show time rather than device
				// time.
				Calendar start = new GregorianCalendar(FMDatabase.getTimeZone(EditEvent.this));
				start.setTime(days.get(daySpinner.getSelectedItemPosition()));
				start.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
				start.set(Calendar.MINUTE, timePicker.getCurrentMinute());
				ContentValues values = new ContentValues();
				values.put("name", nameText.getText().toString().trim());
				values.put("location", locationText.getText().toString().trim());
				// Stored in seconds, like the schedules dates.
				values.put("date", start.getTimeInMillis() / 1000);
				values.put("duration", DURATIONS[durationSpinner.getSelectedItemPosition()]);
				values.put("exhibitorServerId", exhibitor);
				UserDatabase.getDatabase(EditEvent.this).insert("userScheduleItems", null, values);
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	private EditText field(LinearLayout form, String hint, String value) {
		EditText text = new EditText(this);
		text.setHint(SyncEngine.localizeString(this, hint, hint, CAPTION_CONTEXT));
		text.setText(value);
		form.addView(text);
		return text;
	}
}
