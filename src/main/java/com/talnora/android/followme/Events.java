/*
 * Shows the sessions scheduled on one day at a time, grouped under hour headers, with arrow
 * buttons to step between the days that have sessions and a search box that swaps in a flat list
 * of matches from every day. handleEventsAction turns link parameters into an Intent that opens a
 * track picker, a track filter or this list, depending on how many tracks and track types the
 * session type has. On first launch onCreate sets the title, then InitializeListTask reads the
 * language, runs getDates and setupAdapter off the UI thread, and wires the arrows and row clicks.
 * getDates fills selectionIndex, calendars and captions, which setupAdapter, setupButtons,
 * updateDateTv and onClick all read, so it must run before them. Each row's star toggles a
 * bookmark in the user database, after a toast for each saved item it overlaps.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.npe.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

/**
 * Serves as the click listener for the two date arrows and as the cancel listener for the loading
 * progress dialog.
 */
public class Events extends TimedSearchableListActivity implements
		View.OnClickListener, DialogInterface.OnCancelListener {
	
	/**
	 * Fallback title for the untyped list and the context key passed with every localized string
	 * here.
	 */
	public static final String CAPTION_CONTEXT = "Events";
	/**
	 * Index into calendars and captions of the day shown. It is -1 until getDates picks a day and
	 * stays -1 when there are no dates; getDates only picks when it is -1.
	 */
	int selectionIndex = -1;
	/**
	 * Chooses between the list and the empty-text view in toggleListDisplay; set by setupAdapter
	 * and filterList.
	 */
	boolean displayList = true;
	/**
	 * First visible row, saved in onPause and restored by updateScrollPosition; reset to 0
	 * whenever the day or the filter changes.
	 */
	int scrollPosition = 0;
	SeparatedListAdapter adapter;
	SimpleDateFormat dateFormatter, hourFormatter, timeFormatter;
	/**
	 * Parallel to captions: one midnight-floored day per distinct schedule date, in date order.
	 */
	ArrayList<Calendar> calendars;
	ArrayList<String> captions;
	View dateLayout;
	TextView dateTv;
	/**
	 * Start times of the previous and current row while setupAdapter splits a day into hour
	 * sections.
	 */
	Calendar previousSection, currentSection;
	private ImageButton leftButton, rightButton;
	/**
	 * Launch extras, read in preInitialization and used by the query methods to find the type,
	 * tracks and booth.
	 */
	Bundle extras;
	/**
	 * Language preference read in doInBackground and passed to the session title translation in
	 * createItem.
	 */
	String language;
    private InitializeListTask initListTask;

    /**
     * Builds the Intent for an events link. With a track parameter it opens this list filtered to
     * that track; without one it may route through track selection first.
     */
    public static Intent handleEventsAction(Context ctx, HashMap<String, String> parameters) {        
    	Intent i;
        
        String typeId;
        if (parameters.containsKey("type")) {
            // The type parameter is a key of the show record's session_types object and its value
            // is the type id; an absent key falls back to id "0".
            typeId = SyncEngine.getShowRecord(ctx).optJSONObject("session_types").optString(parameters.get("type"), "0");
        } else {
            typeId = "0";
        }

        // Maps each selected track id to itself; a link can carry only one track.
        HashMap<String, String> selectedTracks = new HashMap<String, String>();
        if (parameters.containsKey("track")) {
            selectedTracks.put(parameters.get("track"), parameters.get("track"));
        }
        
        // numTracks counts distinct tracks that have sessions of the type; numTrackTypes counts
        // the trackType groups among them.
        int numTracks, numTrackTypes;

        // Type '0' also counts sessions with a negative typeId
        if (typeId.equals("0")) {
            numTracks = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT tracks.rowid FROM " +
                    "tracks INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid " +
                    "INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId WHERE sessions.typeId < 0 OR sessions.typeId = ?", new String[] {typeId}).getCount();
            numTrackTypes = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT tracks.rowid FROM " +
                    "tracks INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid " +
                    "INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId WHERE sessions.typeId < 0 OR sessions.typeId = ? GROUP BY trackType", new String[] {typeId}).getCount();
        } else {
            numTracks = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT tracks.rowid FROM " +
                    "tracks INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid " +
                    "INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId WHERE sessions.typeId = ?", new String[] {typeId}).getCount();
            numTrackTypes = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT tracks.rowid FROM " +
                    "tracks INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid " +
                    "INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId WHERE sessions.typeId = ? GROUP BY trackType", new String[] {typeId}).getCount();
        }
        
            // Routing when no track was given: one track type with tracks goes to the single-track
            // path, several track types go to TracksFilterActivity, and no tracks fall through to
            // this list with an empty selection.
            if (selectedTracks.size() == 0) {
                if (numTrackTypes == 1 && numTracks > 0) {
                	if (numTracks == 1) {
                		// Collects the row id of every schedule of the type; TYPE_WHERE takes the
                		// type id twice.
                		Set<String> scheduleIds = new HashSet<String>();
                    	Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT schedules.rowid FROM " +
                    			"schedules INNER JOIN sessions on sessions.rowid = schedules.sessionId WHERE " + TracksListActivity.TYPE_WHERE, new String[] {typeId, typeId});
                    	while (c.moveToNext()) {
                    		scheduleIds.add(c.getString(0));
                    	}
                    	c.close();
                    	
                    	// Reads the server id of the single track, the one numTracks counted.
                    	c = FMDatabase.getDatabase(ctx).rawQuery("SELECT tracks.serverId FROM " +
                    			"tracks INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid " +
                    			"INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId WHERE " + TracksListActivity.TYPE_WHERE, new String[] {typeId, typeId});
                    	c.moveToFirst();
                    	
                    	ArrayList<String> tracks = new ArrayList<String>();
                    	tracks.add(c.getString(0));
                    	Set<String> trackSchedules = FMDatabaseConveniences.schedulesMatchingTracks(ctx, tracks, typeId);
                    	
                    	
                    	// If the track covers every schedule of the type, picking it adds nothing,
                    	// so the list opens filtered to it. Example: type schedules {4, 7} and
                    	// track schedules {4, 7, 9} give true.
                    	if (trackSchedules.containsAll(scheduleIds)) {
                            selectedTracks.put(c.getString(0), c.getString(0));
                            c.close();
                            i = new Intent(ctx, Events.class);
                            i.putExtra("type", typeId);
                            i.putExtra("selectedTracks", selectedTracks);
                            return i;
                    	}
                    	c.close();
                	}
                    i = new Intent(ctx, TracksListActivity.class);
                    
                    i.putExtra("type", typeId);
                    
                    // The first matching track's type is passed on, with a null type sent as
                    // "track"; singleTrack is only set when a row exists.
                    Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT trackType FROM " +
                    		"tracks INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid " +
                    		"INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId WHERE " + TracksListActivity.TYPE_WHERE, new String[] {typeId, typeId});
                    
                    if (c.moveToFirst()) {
                        if(!c.isNull(0)) {
                    		i.putExtra("trackType", c.getString(0));
                    	} else {
                    		i.putExtra("trackType", "track");
                    	}
                		i.putExtra("singleTrack", true);
                    }
                    c.close();
                    return i;
                } else if (numTracks > 0) {
                    i = new Intent(ctx, TracksFilterActivity.class);
                    i.putExtra("type", typeId);
                    return i;
                }
            }
        // Reached with a track from the link or when the type has no tracks.
        i = new Intent(ctx, Events.class);
        i.putExtra("selectedTracks", selectedTracks);
        i.putExtra("type", typeId);
        return i;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates events_list_new through the parent class before setupList looks up views.
		super.onCreate(savedInstanceState, R.layout.events_list_new);
		setTimedAction(CAPTION_CONTEXT);
		setupList();
	}
    /**
     * Restarts loading. An AsyncTask instance can execute only once, so any existing task is
     * cancelled and replaced; the dialog is dismissed first and onPreExecute shows it again on
     * first launch.
     */
    private void setupList() {
        if (isFirstLaunch()) {
            preInitialization();
        }
        if (initListTask == null) {
            initListTask = new InitializeListTask();
        } else {
            initListTask.cancel(true);
            initListTask = new InitializeListTask();
        }
        dismissProgressDialog();
        initListTask.execute();
    }


    /**
     * Cancelling the progress dialog stops loading.
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        cancelListInitialization();
    }

    /**
     * On first launch there is no list to fall back to, so the activity finishes.
     */
    private void cancelListInitialization() {
        dismissProgressDialog();

        if (initListTask != null) {
            initListTask.cancel(true);
        }

        if (isFirstLaunch()) {
            finish();
        }
    }

    /**
     * Sets the title, search hint and empty text from the launch type; without a type it returns
     * and leaves them as they are.
     */
    private void preInitialization() {
		extras = this.getIntent().getExtras();
		if (extras == null || !extras.containsKey("type") || extras.getString("type") == null) {
		    return;
		}

		String type = extras.getString("type");
		
	    JSONObject sessionTypes = SyncEngine.getShowRecord(this).optJSONObject("session_types");
        Iterator<String> types = sessionTypes.keys();
        String typeName = null;
        
        // Reverse lookup: finds the session_types key whose value is the type id.
        while (types.hasNext()) {
            String currentType = types.next();
            if (sessionTypes.optString(currentType).equals(type)) {
                typeName = currentType;
                break;
            }
        }
        // Type "0" or an empty type is the general list and takes the CAPTION_CONTEXT title.
        if (type == null || type.length() < 1 || type.equals("0")) {
            typeName = CAPTION_CONTEXT;
        }
		String viewTitle = SyncEngine.localizeString(this, typeName, typeName, CAPTION_CONTEXT);
		actionBar.setTitle(viewTitle);
		setSearchBoxHint(viewTitle);
		
		TextView nothing = (TextView) this.findViewById(android.R.id.empty);
		// This empty text is replaced with "No Results" whenever toggleListDisplay shows the empty
		// view.
		nothing.setText(SyncEngine.localizeString(this, "There are no", "There are no", CAPTION_CONTEXT) + " " + viewTitle);
	}
	
	
	@Override
    public void onResume() {
		super.onResume();
		// Rebinds rows so getView re-reads bookmark state, notes and handouts after returning from
		// another screen.
		if (adapter != null) adapter.notifyDataSetChanged();
		updateScrollPosition();
    }
	
	/**
	 * Runs the search box text. Words are split on spaces and kept only when longer than
	 * eventsSearchMinWordLength (default 2). Each kept word matches location, description or
	 * title, and the word groups are joined with OR, so a session matching any word is listed.
	 */
	public void filterList() {
		scrollPosition = 0;
		String constraint = getFilterText();
		String[] words = constraint.split(" ");
		
		ArrayList<String> queryParts = new ArrayList<String>();
		
		
		@SuppressWarnings("unchecked")
		HashMap<String, String> selectedTracks = (HashMap<String, String>)extras.getSerializable("selectedTracks");
		String sessionType = extras.getString("type");
		
		
		StringBuilder finalQuery = new StringBuilder();
		for (String word : words) {
			// Strictly greater: with the default 2, "keynote ai" keeps KEYNOTE and drops AI.
			if (word.length() > SyncEngine.getShowRecord(this).optInt("eventsSearchMinWordLength", 2)) {
				// Quotes are doubled so the word sits inside the quoted LIKE literal, and it is
				// uppercased to compare against the upper() columns.
				String safeWord = word.replaceAll("'", "''").toUpperCase();
				queryParts.add(String.format("(upper(schedules.locationDescription) LIKE '%%%s%%' or "
										   + "upper(sessions.description) LIKE '%%%s%%' or "
										   + "upper(sessions.title) LIKE '%%%s%%')", safeWord, safeWord, safeWord));
			}
		}
		
		// A search lists matches from every day, so the date bar is hidden; an empty search
		// restores the day view.
		if (!queryParts.isEmpty()) {
			dateLayout.setVisibility(View.GONE);

	    	ArrayList<String> tracks = new ArrayList<String>();
	    	for (String s : selectedTracks.values()) {
	    		if (s != null) {
	    			tracks.add(s);
	    		}
	    	}
	    	Set<String> trackSchedules = FMDatabaseConveniences.schedulesMatchingTracks(this, tracks, sessionType);
	    	
	    	// With no track selected, use all schedules of the session type
	    	if (trackSchedules == null || (trackSchedules.isEmpty() && tracks.isEmpty())) {
	    	    trackSchedules = FMDatabaseConveniences.cachedSchedulesForSessionType(this, sessionType);
	    	}
			
			for (String queryPart : queryParts) {
				if (finalQuery.length() > 0) finalQuery.append(" OR ");
				finalQuery.append(queryPart);
			}
			
			// Set.toString gives "[3, 8]", which becomes "(3, 8)" for the IN clause.
			String scheduleIdList = trackSchedules.toString().replace("[", "(").replace("]", ")");
			
			// Columns are read by index in createItem: 0 row id, 1 title, 2 date, 3 duration and 6
			// row color.
			Cursor c = FMDatabase.getDatabase(this).rawQuery("" +
					"SELECT schedules.rowid, " +
					"sessions.title, " +
					"schedules.date, " +
					"schedules.duration, " +
					"schedules.locationDescription, " +
					"sessions.title, schedules.rowColor FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId " +
					"WHERE schedules.unlisted = 0 AND schedules.rowid IN " + scheduleIdList + 
					"AND (" + finalQuery.toString() + ") ORDER BY schedules.date, upper(sessions.title)", null);
			
			ArrayList<HashMap<String, String>> eventsList = new ArrayList<HashMap<String, String>>();
			
			while (c.moveToNext()) {
				eventsList.add(createItem(c));
			}

			c.close();
			setListAdapter(new EventsListAdapter(eventsList));
			updateScrollPosition();
			// The day-view branch leaves displayList to setupAdapter.
			displayList = !eventsList.isEmpty();
		} else {
			dateLayout.setVisibility(View.VISIBLE);
			setListAdapter(setupAdapter());
			updateScrollPosition();
		}
		
		toggleListDisplay();
	}
	
	/**
	 * Builds the list of distinct days to step through. Dates come from a booth's schedules, from
	 * the selected tracks or type, or else from schedules with no session type. Stored dates are
	 * seconds, multiplied by 1000 to milliseconds.
	 */
	void getDates() {
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		final Cursor allDates;
		
		if (extras != null && extras.containsKey("boothId")) {
			String boothId = Long.toString(extras.getLong("boothId"));
			allDates = db.rawQuery("SELECT DISTINCT date * 1000 "
	                + "FROM schedules INNER JOIN boothSchedules ON boothSchedules.scheduleId = schedules.rowid "
	                + "WHERE boothSchedules.boothId = ? "
	                + "ORDER BY schedules.date", new String[] { boothId });
		} else if (extras != null && extras.containsKey("selectedTracks")) {
			@SuppressWarnings("unchecked")
            HashMap<String, String> selectedTracks = (HashMap<String, String>)extras.getSerializable("selectedTracks");
	    	ArrayList<String> tracks = new ArrayList<String>();
	    	for (String s : selectedTracks.values()) {
	    		if (s != null) {
	    			tracks.add(s);
	    		}
	    	}
	    	
	    	Set<String> schedules = FMDatabaseConveniences.schedulesMatchingTracks(this, tracks, extras.getString("type"));
	    	
	    	// A null result from the helper is treated as no matching schedules.
	    	if (schedules == null) schedules = new HashSet<String>();
	    	
	    	// With no track selected, include all schedules of the session type
	    	if (tracks.size() == 0 && extras.containsKey("type")) {
    	        Set<String> sessionTypeSchedules = FMDatabaseConveniences.cachedSchedulesForSessionType(this, extras.getString("type"));
    	        schedules.addAll(sessionTypeSchedules);
	    	}
	    	
	    	if (!schedules.isEmpty()) {
    	    	// "[3, 8]" becomes "3, 8" inside the IN parentheses.
    	    	String schedulesQuery = schedules.toString().replace("[", "").replace("]", "");
    	    			
    			allDates = db.rawQuery("SELECT date * 1000 FROM schedules " +
    					"WHERE rowid IN (" + schedulesQuery + ") " +
    					"ORDER BY date", null);
	    	} else {
                // With no schedules found, every schedule's date is used.
                allDates = db.rawQuery("SELECT date * 1000 FROM schedules ORDER BY date", null);
	    	}
		} else {
			allDates = db.rawQuery("SELECT date * 1000 FROM schedules WHERE sessionType IS NULL ORDER BY date", null);
		}

		// Rebuilt on each call; captions stays index-aligned with calendars.
		calendars = new ArrayList<Calendar>();
		captions = new ArrayList<String>();
		
		dateFormatter = Utils.getDateFormat(this);
		dateFormatter.setTimeZone(FMDatabase.getTimeZone(this));
		// "ha" gives headers like "9AM", lowercased to "9am" by setupAdapter.
		hourFormatter = new SimpleDateFormat("ha");
		timeFormatter = Utils.getTimeFormat(this);
		hourFormatter.setTimeZone(FMDatabase.getTimeZone(this));
		timeFormatter.setTimeZone(FMDatabase.getTimeZone(this));

		// Today floored to midnight in the show's time zone, for comparison with the floored
		// schedule days.
		Calendar today = new GregorianCalendar(FMDatabase.getTimeZone(this));
		today.setTime(FMDatabase.floorDateToDay(this, new Date()));
		
		while (allDates.moveToNext()) {
			Calendar tempCal = new GregorianCalendar(FMDatabase.getTimeZone(this));
			tempCal.setTime(FMDatabase.floorDateToDay(this, new Date(allDates.getLong(0))));
			// Calendar.equals compares the time and calendar settings, so two schedules on the
			// same floored day add one entry.
			if (!calendars.contains(tempCal)) {
				calendars.add(tempCal);
				captions.add(dateFormatter.format(tempCal.getTime()));
				
				// Picks the first day on or after today. Example: days D0 < today < D1 < D2 gives
				// index 1.
				if (selectionIndex == -1 && tempCal.getTimeInMillis() >= today.getTimeInMillis())
					selectionIndex = calendars.size() - 1;
			}
		}
		
		// When every day is past, the last day is shown; with no days size - 1 leaves -1.
		if (selectionIndex == -1)
			selectionIndex = calendars.size() - 1;
		allDates.close();
	}

	/**
	 * Hides the left arrow on the first day and the right arrow on the last; with a single day
	 * both are hidden.
	 */
	void setupButtons() {
		if (selectionIndex == 0) leftButton.setVisibility(View.INVISIBLE);
		if (selectionIndex == calendars.size() - 1) rightButton.setVisibility(View.INVISIBLE);
		if (selectionIndex > 0) leftButton.setVisibility(View.VISIBLE);
		if (selectionIndex < calendars.size() -1) rightButton.setVisibility(View.VISIBLE); 
	}
	
	boolean isCurrentEventInNewHour() {
		// Only HOUR_OF_DAY is compared, so each hour forms one section only when the day's rows
		// arrive in start-time order.
		return (previousSection == null || currentSection.get(GregorianCalendar.HOUR_OF_DAY) != previousSection.get(GregorianCalendar.HOUR_OF_DAY));
	}
	
	/**
	 * Turns the current cursor row into the string map the row adapter reads: date is in seconds
	 * and duration in minutes, as getView treats them. The title is translated into the saved
	 * language.
	 */
	HashMap<String, String> createItem(Cursor eventsOnDay) {
	    HashMap<String, String> item = new HashMap<String, String>();
	    long rowId = eventsOnDay.getLong(0);
	    item.put("rowid", Long.toString(rowId));
	    item.put("title", Utils.getSessionTranslation(this, "title", eventsOnDay.getString(1), language, Long.toString(rowId)));
	    item.put("date", Long.toString(eventsOnDay.getLong(2)));
	    item.put("duration", Long.toString(eventsOnDay.getLong(3)));
	    item.put("color", Integer.toString(eventsOnDay.getInt(6)));
	    return item;
	}
	
	/**
	 * Builds the hour-sectioned list for the day at selectionIndex and sets displayList to whether
	 * that day has rows.
	 */
	SeparatedListAdapter setupAdapter() {
		adapter = new SeparatedListAdapter(this);
		ArrayList<HashMap<String, String>> tempList = new ArrayList<HashMap<String, String>>();
	    
	    String sessionType = extras.getString("type");
		@SuppressWarnings("unchecked")
        HashMap<String, String> selectedTracks = (HashMap<String, String>)extras.getSerializable("selectedTracks");
		if (selectedTracks == null) selectedTracks = new HashMap<String, String>();
	    
	    ArrayList<String> tracks = new ArrayList<String>();
	    for (String s : selectedTracks.values()) {
	        if (s != null) {
	            tracks.add(s);
	        }
	    }
	    

		Cursor eventsOnDay;
		
		String boothId = null;
		// A booth id limits the day's sessions to that booth.
		if (extras != null && extras.containsKey("boothId"))
			boothId = Long.toString(extras.getLong("boothId"));
		
		// With no dates at all there is no day to list.
		if (selectionIndex < 0) {
			displayList = false;
			return adapter;
		}
		// The empty list argument is passed as is to the helper.
		eventsOnDay = FMDatabaseConveniences.eventsOnDay(this, calendars.get(selectionIndex).getTime(), tracks, sessionType, new ArrayList<String>(), boothId);
		
		// A section is closed when the next row starts a new hour, and is headed by the hour of
		// its last row. Example: rows at 9:00, 9:30 and 10:15 give "9am" with two rows and "10am"
		// with one.
		if (eventsOnDay.moveToFirst()) {
			currentSection = new GregorianCalendar(FMDatabase.getTimeZone(this));
			currentSection.setTime(new Date(eventsOnDay.getLong(2) * 1000));
			
			tempList.add(createItem(eventsOnDay));
			
			previousSection = currentSection;

			while (eventsOnDay.moveToNext()) {
				currentSection = new GregorianCalendar(FMDatabase.getTimeZone(this));
				currentSection.setTime(new Date(eventsOnDay.getLong(2) * 1000));
				
				if (isCurrentEventInNewHour()) {
					adapter.addSection(hourFormatter.format(previousSection
							.getTime()).toLowerCase(), new EventsListAdapter(
							tempList));
					tempList = new ArrayList<HashMap<String, String>>();
				}
				
				previousSection = currentSection;
				tempList.add(createItem(eventsOnDay));
			}
			
			// The final group has no later row to close it, so it is added after the loop.
			adapter.addSection(hourFormatter.format(previousSection.getTime()).toLowerCase(), new EventsListAdapter(tempList));
			displayList = true;
		} else displayList = false;
		eventsOnDay.close();
		return adapter;
	}
	
	/**
	 * Flat row adapter used both for each hour section and for search results. Items are the maps
	 * from createItem.
	 */
	private class EventsListAdapter extends BaseAdapter {
		Context ctx = Events.this;
		ArrayList<HashMap<String, String>> events;
		ArrayList<String> noteLinkedIds;
		
		public EventsListAdapter(ArrayList<HashMap<String, String>> events) {
			this.events = events;
            // Note-linked ids are loaded once per adapter and checked against each row's schedule
            // server id.
            this.noteLinkedIds = UserDatabase.fetchAllNoteLinkedIds(ctx);
		}
		
		public int getCount() {
			return events.size();
		}

		public Object getItem(int i) {
			return events.get(i);
		}

		public long getItemId(int i) {
			return Long.parseLong(events.get(i).get("rowid"));
		}
		
		/**
		 * Shows the selected star when the schedule is bookmarked and the plain star otherwise.
		 */
		public void setUpButtons(ImageView button, Long scheduleId){
        	if (UserDatabase.isScheduleBookmarked(ctx, scheduleId)){        		
                Drawable d = ctx.getResources().getDrawable(R.drawable.favorite_selected);
                button.setImageDrawable(d);
        	}
        	else {
        		//setup non-selected state
        		Drawable d = ctx.getResources().getDrawable(R.drawable.favorite);
                button.setImageDrawable(d);
        	}
        }
		
		/**
		 * Warns before a schedule is bookmarked, by checking it against every saved user item with
		 * a date that is not deleted. Times are seconds and durations minutes, so durations are
		 * multiplied by 60. Intervals overlap when each starts before the other ends: new
		 * 10:00–11:00 overlaps saved 10:30–11:30 but not saved 11:00–12:00.
		 */
		public void eventConflictCheck(Context ctx, long scheduleId) {
			// Only runs when the schedule is not yet bookmarked, that is, when the toggle is about
			// to add it.
			if (!UserDatabase.isScheduleBookmarked(ctx, scheduleId)) {
				SimpleDateFormat timeFormatter = Utils.getTimeFormat(ctx);
	            timeFormatter.setTimeZone(FMDatabase.getTimeZone(ctx));
	            
                Cursor savedEvent = UserDatabase.getDatabase(ctx).rawQuery("SELECT date, duration, name FROM userScheduleItems WHERE "
                		+ "(isDeleted IS NULL OR isDeleted <> 1) AND date >0", null);
                
                Cursor event = FMDatabase.getDatabase(ctx).rawQuery("SELECT date, duration FROM schedules WHERE schedules.rowid=?", new String[]{Long.toString(scheduleId)});
                
				// If either query is empty there is nothing to compare.
				if(event.moveToFirst() && savedEvent.moveToFirst()){
					long newEventStartTime = event.getLong(event.getColumnIndex("date"));
					long newEventEndTime = newEventStartTime + event.getLong(event.getColumnIndex("duration")) * 60;
                	int duration = Toast.LENGTH_SHORT;
					while(!savedEvent.isAfterLast()){
	                	long savedEventStartTime = savedEvent.getLong(savedEvent.getColumnIndex("date"));
	                	long savedEventEndTime = savedEventStartTime + savedEvent.getLong(savedEvent.getColumnIndex("duration")) * 60;
	
	                	if(newEventStartTime < savedEventEndTime  && savedEventStartTime < newEventEndTime){
	                		GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(ctx));
	                		cal.setTime(new Date(savedEventStartTime * 1000));
	                    	Date start = cal.getTime();
	                		cal.setTime(new Date (savedEventEndTime * 1000));
	                    	Date end = cal.getTime();
	                    	
	                    	String name;
	                     	// Saved items with an empty name are called "an event" in the message.
	                     	if(savedEvent.getString(2).length() == 0){name = "an event";}
	                    	else{name = savedEvent.getString(2);}
	                    			            	
	                    	String overlapMessage = "Your Schedule already contains " + name + " between " + timeFormatter.format(start) + " and " + timeFormatter.format(end);
	                        // One toast is shown for each overlapping saved item.
	                        Toast.makeText(ctx, overlapMessage, duration).show();
                         }
	                    savedEvent.moveToNext();
                     }
			 	}
				event.close();
				savedEvent.close();
			}
		}

		/**
		 * Binds one row using a view holder kept in the view's tag, which is set again at the end
		 * of every bind.
		 */
		public View getView(int i, View view, ViewGroup viewGroup) {
			HashMap<String, String> event = events.get(i);
			final long scheduleId = Long.parseLong(event.get("rowid"));
			ListViewHolder holder;
			if (view == null) {
				holder = new ListViewHolder();
				
				view = ListUtils.getListLayout(ctx);
				
				holder.listTitle = view.findViewById(R.id.list_complex_title);
				holder.listCaption = view.findViewById(R.id.list_complex_caption);
				// This image is the row's bookmark star.
				holder.listImage = view.findViewById(com.facebook.android.R.id.button);
				holder.adornmentPdf = view.findViewById(R.id.adornmentPdf);
				holder.adornmentVideo = view.findViewById(R.id.adornmentVideo);
				holder.adornmentNotes = view.findViewById(R.id.adornmentNotes);
			} else {
				holder = (ListViewHolder)view.getTag();
			}

		    final ImageView button = holder.listImage;
		    final View parent = (View) button.getParent();
		    button.setVisibility(View.VISIBLE);
		    
		    //decide what icon to display in the list
		    setUpButtons(button, scheduleId);
		    
            //extend click area for button
            if (parent != null) {
    			parent.post(new Runnable() {
    				// Post in the parent's message queue to make sure the parent 
    				// lays out its children before we call getHitRect()
    				
    			    public void run() {
    			        Rect r = new Rect();
    			        button.getHitRect(r);
    			        // Widens the star's touch area by 7 pixels on each side; the delegate is
    			        // set on the parent and replaced on every bind.
    			        r.right += 7;
    			        r.left -= 7;
    			        parent.setTouchDelegate( new TouchDelegate( r , button));
    			    }
    			});
            }

			//button touch listener
			button.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
                    // The conflict check must run before the toggle, since it tests the state
                    // before toggling. When any friend shares their schedule, a sync timer is set
                    // after the change.
                    if (UserDatabase.canUnbookmarkSchedule(ctx, scheduleId)) {
                    	
                        eventConflictCheck(ctx, scheduleId);
                    	UserDatabase.toggleScheduleBookmark(ctx, scheduleId);
                        setUpButtons(button, scheduleId);
                        if (UserDatabase.queryHasResults(ctx, "SELECT rowid FROM friends WHERE shareSchedule = 1", null)) {
                            SyncEngine.setScheduleUpdateTimer(ctx);
                        }
                    }
				}
			});
			
			android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams)holder.listTitle.getLayoutParams();
			
			// An anchor of 0 removes CENTER_VERTICAL so the title sits above the caption rather
			// than centred.
			params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
			
			holder.listTitle.setLayoutParams(params);
			
			holder.listTitle.setText(event.get("title"));
			Date startDate = new Date(Long.parseLong(event.get("date")) * 1000);
			// End time is start plus duration: date seconds × 1000 plus minutes × 60000. Example:
			// a 45-minute session starting 9:00 shows "9:00 - 9:45" in the time format.
			holder.listCaption.setText(timeFormatter.format(startDate) + " - " + timeFormatter.format(new Date(Long.parseLong(event.get("date")) * 1000 + Long.parseLong(event.get("duration")) * 1000 * 60)));
			holder.listCaption.setVisibility(View.VISIBLE);
			
			// A color of -1 means none; other values are forced fully opaque by OR-ing in the
			// alpha byte, so 0x3366cc becomes 0xff3366cc. The background is cleared for -1 since
			// views are reused.
			if (Integer.parseInt(event.get("color")) != -1) {
			    view.setBackgroundColor(Integer.parseInt(event.get("color")) | 0xff000000);
            } else {
			    view.setBackgroundDrawable(null);
            }
			
			// Fetches the session row id and schedule server id, used to look up handouts and
			// notes for the session and its sub-sessions.
			Cursor cur = FMDatabase.getDatabase(ctx).rawQuery("SELECT sessions.rowId, schedules.serverId FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.rowid=?", new String[]{Long.toString(scheduleId)});
		    cur.moveToFirst();
		    
		    long sessionRowId = cur.getLong(0);
		    String scheduleServerId = cur.getString(1);
		    
		    cur.close();
			
			boolean hasHandouts = EventDetail.sessionHasHandouts(ctx, sessionRowId);
			if (!hasHandouts) hasHandouts = EventDetail.subessionsHaveHandouts(ctx, scheduleServerId);
			
			if (hasHandouts) {
			    holder.adornmentPdf.setVisibility(View.VISIBLE);
			    holder.adornmentPdf.setImageResource(R.drawable.icon_document);
			} else {
			    holder.adornmentPdf.setVisibility(View.GONE);
			}
            
            // Notes on the schedule itself are checked first; sub-sessions are only queried when
            // there are none.
            boolean hasNotes = noteLinkedIds.contains(scheduleServerId);
            if (!hasNotes) {
                hasNotes = EventDetail.subsessionsHaveNotes(ctx, noteLinkedIds, scheduleServerId);
            }
            
            if (hasNotes) {
                holder.adornmentNotes.setVisibility(View.VISIBLE);
                holder.adornmentNotes.setImageResource(R.drawable.icon_notes);
            } else {
                holder.adornmentNotes.setVisibility(View.GONE);
            }
            
			view.setTag(holder);
			view.invalidate();
			view.setPadding(0, 0, 0, 5);
			
	        ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
            ListUtils.enforceTextSizeLimits(ctx, holder.listCaption);
			return view;
		}
	}
	
	/**
	 * Steps to the previous or next day, rebuilding the adapter on the UI thread and then the date
	 * label, scroll position and arrows. Scroll resets to 0 so a new day starts at the top.
	 */
	public void onClick(View view) {
		scrollPosition = 0;
		switch (view.getId()) {
		case R.id.leftButton:
			if (selectionIndex > 0) {
				selectionIndex--;
				setListAdapter(setupAdapter());
				updateDateTv();
				updateScrollPosition();
				setupButtons();
			}
			break;
		case R.id.rightButton:
				selectionIndex++;
				setListAdapter(setupAdapter());
				updateDateTv();
				updateScrollPosition();
				setupButtons(); 
			break;
		}
	}

	/**
	 * Shows either the list or the empty view; the empty view always reads "No Results".
	 */
	private void toggleListDisplay() {
		ListView results = (ListView) findViewById(android.R.id.list);
		TextView nothing = (TextView) findViewById(android.R.id.empty);
		if (displayList) {
			results.setVisibility(View.VISIBLE);
			nothing.setVisibility(View.GONE);
		}  else {
			results.setVisibility(View.GONE);
			nothing.setVisibility(View.VISIBLE);
			nothing.setText(SyncEngine.localizeString(this, "No Results", "No Results", CAPTION_CONTEXT));
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Saved so onResume can return to the same row.
		scrollPosition = getListView().getFirstVisiblePosition();
	}

	private void updateScrollPosition() {
		getListView().setSelectionFromTop(scrollPosition, 0);
	}
	
	/**
	 * Loads dates and the first day's adapter off the UI thread, then binds them on the UI thread.
	 */
	private class InitializeListTask extends AsyncTask<Void, Void, ListAdapter> {

        @Override
        public void onPreExecute() {
            // View lookups and the progress dialog only happen on first launch; later runs reuse
            // the fields.
            if (isFirstLaunch()) {
                showProgressDialog(Events.this);
            
                dateLayout = findViewById(R.id.dateLayout);
		        leftButton = (ImageButton) findViewById(R.id.leftButton);
		        leftButton.setOnClickListener(Events.this);
		        rightButton = (ImageButton) findViewById(R.id.rightButton);
		        rightButton.setOnClickListener(Events.this);
                dateTv = (TextView) findViewById(R.id.dateText);
            }
        }

        @Override
        protected ListAdapter doInBackground(Void... voids) {
            // Reads the language before getDates and setupAdapter, since createItem uses it for
            // titles.
            language = ShellUtils.getSharedPreferences(Events.this, "Prefs", MODE_PRIVATE).getString("language", null);
            getDates();
            return setupAdapter();
        }

        @Override
        public void onPostExecute(ListAdapter adapter) {
            // setupButtons and updateDateTv read calendars and captions, which doInBackground has
            // just filled.
            setupButtons();
            setListAdapter(adapter);
            updateDateTv();
            dismissProgressDialog();
            
            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> adapterView, View view, int pos,
                                        long id) {
                    // Each row item is a createItem map; its row id opens EventDetail.
                    HashMap<String, String> event = (HashMap<String, String>) adapterView.getItemAtPosition(pos);
                    Intent i = new Intent(Events.this, EventDetail.class);
                    i.putExtra("id", Long.parseLong(event.get("rowid")));
                    startActivity(i);
                }

            });
            toggleListDisplay();
            // Marks first launch done, so later setupList calls skip preInitialization and the
            // view lookups.
            firstLaunchComplete();
        }
	}
	
	private void updateDateTv() {
		// With no dates selectionIndex is -1 and the label is left as it is.
		if (selectionIndex >= 0) dateTv.setText(captions.get(selectionIndex));
	}
}
