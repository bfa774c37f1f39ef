/*
 * Groups scheduled sessions into one expandable-list group per calendar day and shows each session
 * as a child row with a bookmark toggle. The constructor picks one of three filters from the
 * extras: a booth id, selected tracks with an optional session type, or, when neither key is
 * present, sessions with no session type. It then collapses all matching session dates into
 * distinct days in the event time zone. Child rows are loaded lazily by getGroupCursor, which
 * caches one cursor per day, so getChild, getChildId, getChildrenCount and getChildView all share
 * that cursor and reposition it before each read. Tapping a row opens the event detail screen, and
 * tapping the icon checks for schedule overlaps before toggling the bookmark.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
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
import java.util.Set;

public class EventsExpandableListAdapter implements ExpandableListAdapter, ExpandableListView.OnChildClickListener {
	private Context mContext; 
	/**
	 * Count of distinct days found by the constructor; it fixes the length of eventsByGroup.
	 */
	public int numberOfDaysWithEvents;
	private Date startDate;
	private SimpleDateFormat dateFormatter, timeFormatter, conflictTimeFormatter, timeOnlyFormatter;
	/**
	 * One cursor per day group, indexed by group position; an entry stays null until
	 * getGroupCursor first asks for that group.
	 */
	private Cursor[] eventsByGroup;
	Bundle extras;
	/**
	 * Holds the first session time seen on each distinct day, in ascending date order; its size is
	 * the group count and its entries label the groups.
	 */
	ArrayList<Date> eventStartDates;
	/**
	 * Static, so the language read by the most recently built adapter is used by every instance.
	 */
	private static String language;

	View buttonView;
	boolean showBookmarkToast;
	public static final String PREFS_NAME = "bookmarkToast";


	public EventsExpandableListAdapter(Context ctx, Bundle extraBundle){
		mContext = ctx;
		extras = extraBundle;
		language = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getString("language", null);

		SharedPreferences settings = ShellUtils.getSharedPreferences(ctx, PREFS_NAME, Context.MODE_PRIVATE);

		showBookmarkToast = settings.getBoolean("showbookmarktoast", true);

		SQLiteDatabase db = FMDatabase.getDatabase(mContext);
		FMDatabaseConveniences.resetFinalSet();

		timeFormatter = Utils.getTimeFormat(ctx);
		// Kept apart from timeFormatter so that setting the event time zone here affects only the
		// conflict messages.
		conflictTimeFormatter = Utils.getTimeFormat(ctx);
		conflictTimeFormatter.setTimeZone(FMDatabase.getTimeZone(mContext));

		Cursor c, dateCursor;

		if (extras != null && extras.containsKey("boothId")) {
			String boothId = Long.toString(extras.getLong("boothId"));

			// Booth case: both queries join through boothSchedules so only that booth's sessions
			// count. Multiplying date by 1000 turns stored seconds into the milliseconds that Date
			// expects.
			c = db.rawQuery("SELECT min(date), max(date) FROM schedules " +
					"INNER JOIN boothSchedules ON boothSchedules.scheduleId = schedules.rowid " +
					"WHERE boothSchedules.boothId = ? " +
					"ORDER BY schedules.date", new String[]{boothId});
			dateCursor = db.rawQuery("SELECT DISTINCT date * 1000 FROM schedules " +
					"INNER JOIN boothSchedules ON boothSchedules.scheduleId = schedules.rowid " +
					"WHERE boothSchedules.boothId = ? " +
					"ORDER BY schedules.date", new String[]{boothId});
		} else if (extras != null && extras.containsKey("selectedTracks")) {
			@SuppressWarnings("unchecked")
			HashMap<String, String> selectedTracks = (HashMap<String, String>) extras.getSerializable("selectedTracks");

			ArrayList<String> tracks = new ArrayList<String>();

			// Null map values are skipped, so only tracks that carry a value take part in the
			// filter.
			for( String s : selectedTracks.values() ){
				if( s != null ){
					tracks.add( s );
				}
			}

			Set<String> schedules = FMDatabaseConveniences.schedulesMatchingTracks(mContext, tracks, extras.getString("type"));

			// A null result is treated as an empty set so the type fallback below can add to it.
			if( schedules == null ){
				schedules = new HashSet<String>();
			}

			// With no tracks but a session type given, every schedule of that type is added.
			if( tracks.size() == 0 && extras.containsKey("type") ){
				Set<String> sessionTypeSchedules = FMDatabaseConveniences.cachedSchedulesForSessionType(mContext, extras.getString("type"));

				schedules.addAll(sessionTypeSchedules);
			}

			if( !schedules.isEmpty() ){
				// The set's text form, e.g. "[12, 40]", becomes "12, 40" and is placed inside the
				// IN list.
				String schedulesQuery = schedules.toString().replace("[", "").replace("]", "");

				c = db.rawQuery("SELECT min(date), max(date) FROM schedules WHERE schedules.rowid IN (" + schedulesQuery + ")", null );
				dateCursor = db.rawQuery("SELECT date * 1000 FROM schedules WHERE rowid IN (" + schedulesQuery + ") ORDER BY date", null);
			} else {
				// When no schedule matched, every schedule is used instead of none.
				c = db.rawQuery("SELECT min(date), max(date) FROM schedules", null);
				dateCursor = db.rawQuery("SELECT date * 1000 FROM schedules ORDER BY date", null);
			}
		} else {
			c = db.rawQuery("SELECT min(date), max(date) FROM schedules WHERE sessionType IS NULL", null);
			dateCursor = db.rawQuery("SELECT date * 1000 FROM schedules WHERE sessionType IS NULL ORDER BY date", null);
		}

		c.moveToFirst();

		// The minimum date is in seconds, so it is scaled to milliseconds; only column 0 is read.
		startDate = new Date((long)(c.getDouble(0) * 1000));
		c.close();

		eventStartDates = new ArrayList<Date>();
		ArrayList<Integer> tempDatesList = new ArrayList<Integer>();
		GregorianCalendar tempCal = new GregorianCalendar(FMDatabase.getTimeZone(mContext));
		
		// Dates are grouped by DAY_OF_YEAR in the event time zone. For example, sessions at 09:00
		// and 14:00 on one day give a single entry, the 09:00 one, because rows arrive ordered by
		// date.
		while (dateCursor.moveToNext()) {
			tempCal.setTime(new Date( dateCursor.getLong( 0 )));
			if (!tempDatesList.contains(tempCal.get(GregorianCalendar.DAY_OF_YEAR))) {
				eventStartDates.add(tempCal.getTime());
				tempDatesList.add(tempCal.get(GregorianCalendar.DAY_OF_YEAR));
			}
		}
		dateCursor.close();

		numberOfDaysWithEvents = eventStartDates.size();
		// Sized to the day count; each slot is filled on demand by getGroupCursor.
		eventsByGroup = new Cursor[numberOfDaysWithEvents]; 

		dateFormatter = Utils.getDateFormat(mContext);
		dateFormatter.setTimeZone(FMDatabase.getTimeZone(mContext));
		
		timeFormatter = Utils.getDateTimeFormat(mContext);
		timeOnlyFormatter = Utils.getTimeFormat(mContext);
		timeFormatter.setTimeZone(FMDatabase.getTimeZone(mContext));
		timeOnlyFormatter.setTimeZone(FMDatabase.getTimeZone(mContext));

		(((TimedExpandableListActivity) mContext).getExpandableListView()).setOnChildClickListener(this);

	}

	public boolean onChildClick(ExpandableListView parent, View v,int groupPosition, int childPosition, long id) {

		/* Go to EventDetail page. */
		Intent i = new Intent(mContext, EventDetail.class);
		// The id is the child id from getChildId, the schedules rowid, so the detail screen
		// receives the schedule row.
		i.putExtra("id", id);
		mContext.startActivity(i);
		return true;
	}

	public boolean areAllItemsEnabled() {
		return true;
	}

	/**
	 * Column 1 of the day cursor is the session title.
	 */
	public Object getChild(int groupPosition, int childPosition) {
		Cursor c = getGroupCursor(groupPosition);
		c.moveToPosition(childPosition);
			return c.getString(1);
	}

	/**
	 * Column 0 is schedules.rowid; hasStableIds returns true on the basis of these ids.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		Cursor c = getGroupCursor(groupPosition);
		c.moveToPosition(childPosition);
		return c.getLong(0);
	}

	public int getChildrenCount(int groupPosition) {
		return getGroupCursor(groupPosition).getCount();
	}


	/**
	 * Shows the filled or empty favourite icon from the current bookmark state in the user
	 * database; it is called again after each toggle so the icon follows the new state.
	 */
	public void setUpButtons (final ImageView button, Long scheduleId) {

		if (UserDatabase.isScheduleBookmarked(mContext, scheduleId)) {
			Drawable d = mContext.getResources().getDrawable(R.drawable.favorite_selected);
			button.setImageDrawable(d);
		} else {
			Drawable d = mContext.getResources().getDrawable(R.drawable.favorite);
			button.setImageDrawable(d);
		}
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
		Cursor c = getGroupCursor(groupPosition);
		c.moveToPosition(childPosition);

		// Read before binding; the click listener captures this value, so a recycled row's new
		// listener acts on the row's current schedule.
		final long scheduleId = c.getLong(0);

		ListViewHolder holder;

		// New rows get a holder with their child views; recycled rows reuse the holder stored in
		// the tag.
		if (view == null) { 
			view = ListUtils.getListLayout (mContext);

			holder = new ListViewHolder();
			holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
			holder.listCaption = (TextView) view.findViewById(R.id.list_complex_caption);
			holder.listImage = (ImageView) view.findViewById(com.facebook.android.R.id.button);
			holder.adornmentPdf = (ImageView) view.findViewById(R.id.adornmentPdf);
			holder.adornmentVideo = (ImageView) view.findViewById(R.id.adornmentVideo);

			view.setTag(holder);
		} else {
			holder = (ListViewHolder) view.getTag();
		}


		final ImageView button = holder.listImage;

		button.setVisibility(View.VISIBLE);

		setUpButtons(button, scheduleId);

		final View buttonParent = (View) button.getParent();  // button: the view you want to enlarge hit area
		if (buttonParent != null)
			buttonParent.post(new Runnable() {
			// Post in the parent's message queue to make sure the parent
			// lays out its children before you call getHitRect()
			public void run() {
				Rect r = new Rect();
				button.getHitRect(r);
				// Widens the hit area by 7 pixels on each side, e.g. a button spanning 300 to 348
				// takes touches from 293 to 355.
				r.right += 7;
				r.left -= 7;
				buttonParent.setTouchDelegate( new TouchDelegate( r , button));
			}
		});

		button.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// The conflict check runs before the toggle because eventConflictCheck
						// only looks when the schedule is not yet bookmarked, so it warns only
						// when a session is being added.
						if (UserDatabase.canUnbookmarkSchedule(mContext, scheduleId)) {
							eventConflictCheck (mContext, scheduleId);
							UserDatabase.toggleScheduleBookmark(mContext, scheduleId);
							setUpButtons(button, scheduleId);

							// The schedule sync timer is started only when at least one friend has
							// shareSchedule set to 1.
							if (UserDatabase.queryHasResults(mContext, "SELECT rowid FROM friends WHERE shareSchedule = 1", null)) {
								SyncEngine.setScheduleUpdateTimer(mContext);
							}
						}
					}
				});


		TextView tv = holder.listTitle;
		// Looks up this schedule's session id so the translated title can be fetched; the title in
		// column 1 is passed along with it.
		Cursor cur = FMDatabase.getDatabase(mContext).rawQuery("SELECT sessionId FROM schedules WHERE rowId = ? ", new String[]{c.getString(0)});
		cur.moveToFirst();
		String localizedTitle = Utils.getSessionTranslation(mContext, "title", c.getString( 1 ), language, cur.getString(0));
		cur.close();

		tv.setText(localizedTitle);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv.getLayoutParams();
		// A value of 0 removes the CENTER_VERTICAL rule, so the title is not centred while the
		// caption shows below it.
		params.addRule(RelativeLayout.CENTER_VERTICAL,0);
		
		tv.setLayoutParams(params);

		tv = holder.listCaption;		
		tv.setVisibility(View.VISIBLE);
		// The caption shows start and end times; duration is in minutes. For example, date 36000 s
		// and duration 90 give an end of 36000000 + 5400000 ms, ninety minutes later.
		Date date = new Date((long)(c.getDouble(2) * 1000));
		tv.setText(timeOnlyFormatter.format(date) + " - " + timeOnlyFormatter.format(new Date((long)(c.getDouble( 2 ) * 1000 + c.getDouble(3) * 1000 * 60))));
  
		// Column 6 is rowColor, where -1 means no colour; other values are forced opaque, so
		// 0x3366CC becomes 0xFF3366CC.
		int color = c.getInt(6);
		if( color != -1 ){
			view.setBackgroundColor(color | 0xFF000000);
		} else {
			view.setBackgroundDrawable(null);
		}

    
        // The document icon appears only when some handout exists for the session behind this
        // schedule. Visibility is set in both branches because rows are recycled.
        if( FMDatabase.queryHasResults(mContext, "SELECT sessionHandouts.rowid FROM sessionHandouts"
				+ " INNER JOIN sessions ON sessions.rowid = sessionHandouts.sessionId"
				+ " INNER JOIN schedules ON schedules.sessionId = sessions.rowid"
				+ " WHERE schedules.rowid = ?", new String[]{ Long.toString( scheduleId ) } ) ){
			holder.adornmentPdf.setVisibility(View.VISIBLE);
			holder.adornmentPdf.setImageResource(R.drawable.icon_document);
		} else {
			holder.adornmentPdf.setVisibility(View.GONE);
		}
		
		view.invalidate();

		view.setPadding(0, 0, 0, 5);
		
		ListUtils.enforceTextSizeLimits(mContext, holder.listTitle);
		ListUtils.enforceTextSizeLimits(mContext, holder.listCaption);

		return view;
	}

	/**
	 * Compares the schedule with each user schedule item that is not deleted and has a positive
	 * date, and shows one toast per overlap. Nothing happens when the schedule is already
	 * bookmarked.
	 */
	public void eventConflictCheck (Context ctx, long scheduleId) {

		if (!UserDatabase.isScheduleBookmarked(mContext, scheduleId)) {

			Cursor savedEvent = UserDatabase.getDatabase(mContext).rawQuery("SELECT date, duration, name FROM userScheduleItems WHERE (isDeleted IS NULL OR isDeleted <> 1) AND date >0", null);
			Cursor event = FMDatabase.getDatabase(mContext).rawQuery("SELECT date, duration FROM schedules WHERE schedules.rowid=?", new String[]{Long.toString(scheduleId)});

			if (event.moveToFirst() && savedEvent.moveToFirst()) {

				long newEventStartTime = event.getLong(event.getColumnIndex("date"));
				// Duration minutes become seconds: start 36000 with duration 60 ends at 39600.
				long newEventEndTime = newEventStartTime + event.getLong(event.getColumnIndex("duration")) * 60;

				while (!savedEvent.isAfterLast()) {
					long savedEventStartTime = savedEvent.getLong(savedEvent.getColumnIndex("date"));
					long savedEventEndTime = savedEventStartTime + savedEvent.getLong(savedEvent.getColumnIndex("duration")) * 60;

					// Overlap needs each start before the other's end, so back-to-back items such
					// as 09:00 to 10:00 and 10:00 to 11:00 raise no toast.
					if (newEventStartTime < savedEventEndTime && savedEventStartTime < newEventEndTime) {

						GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(mContext));
						cal.setTime(new Date(savedEventStartTime * 1000));
						Date start = cal.getTime();
						cal.setTime(new Date(savedEventEndTime * 1000));


						Date end = cal.getTime();

						String name;
						// An empty saved name is shown as "an event".
						if (savedEvent.getString(2).length() == 0)
							name = "an event";
						else
							name = savedEvent.getString(2);

						final String message = "Your Schedule already contains " + name + " between " + conflictTimeFormatter.format(start) + " and " + conflictTimeFormatter.format(end);

						Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();

					}
					savedEvent.moveToNext();
				}
			}
			// Both cursors are closed whether or not either query returned rows.
			event.close();
			savedEvent.close();
		}
	}

	/**
	 * The group id fills the high 32 bits and the child id the low bits: group 2, child 5 gives
	 * 8589934597.
	 */
	public long getCombinedChildId(long groupId, long childId) {
		return (groupId << 32) | childId;
	}

	public long getCombinedGroupId(long groupId) {
		return groupId << 32;
	}

	/**
	 * The group label is the day's first session date, formatted in the event time zone.
	 */
	public Object getGroup(int groupPosition) {

		GregorianCalendar calendar = new GregorianCalendar(FMDatabase.getTimeZone(mContext));
		calendar.setTime(eventStartDates.get(groupPosition));
		return dateFormatter.format(calendar.getTime());
	}

	public int getGroupCount() {
		return eventStartDates.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	// every group is currently displayed
	private boolean displayGroup(int groupPosition) {
		GregorianCalendar calendar = new GregorianCalendar(FMDatabase.getTimeZone(mContext));
		int dayInt = 0;

		calendar.setTime(startDate);
		dayInt = groupPosition;
		calendar.add(Calendar.DATE, dayInt);
		return true;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		ListViewHolder holder;

		if (convertView == null) { 

			convertView = ListUtils.getListLayout (mContext);

			holder = new ListViewHolder();
			holder.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);

			convertView.setTag(holder);
		} else {
			holder = (ListViewHolder) convertView.getTag();
		}

		if (displayGroup(groupPosition))  {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.listTitle.getLayoutParams();
			// A 55 pixel left margin indents the day heading.
			params.setMargins(55, 0, 0, 0);
			holder.listTitle.setLayoutParams(params);

			holder.listTitle.setText((String) getGroup(groupPosition));
			holder.listTitle.setTextSize(21.0f);

			convertView.setBackgroundDrawable(ListUtils.getListSeparatorImage(mContext));
			
			ListUtils.enforceTextSizeLimits(mContext, holder.listTitle);
		} else {	// if we don't display this group, then it's empty and we should hide it.
			View v = new View(mContext);
			v.setVisibility(View.GONE);
			convertView = v;
		}

		return convertView;
	}

	public boolean hasStableIds() {
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public boolean isEmpty() {
		return false;
	}

	public void onGroupCollapsed(int groupPosition) {

	}

	public void onGroupExpanded(int groupPosition) {

	}

	/**
	 * Builds the day's cursor on first use and caches it. The bounds run from 00:00:00.000 to
	 * 23:59:59.999 in the event time zone and are divided by 1000 because schedule dates are
	 * stored in seconds.
	 */
	private Cursor getGroupCursor(int groupPosition) {
		if (eventsByGroup[groupPosition] == null) {
			GregorianCalendar calendar = new GregorianCalendar(FMDatabase.getTimeZone(mContext));
			calendar.setTime(eventStartDates.get(groupPosition));
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			long thisDayStart = calendar.getTimeInMillis();
			calendar.set(Calendar.HOUR_OF_DAY, 23);
			calendar.set(Calendar.MINUTE, 59);
			calendar.set(Calendar.SECOND, 59);
			calendar.set(Calendar.MILLISECOND, 999);
			long thisDayEnd = calendar.getTimeInMillis();
		
			SQLiteDatabase db = FMDatabase.getDatabase(mContext);

			if( extras != null && extras.containsKey("boothId") ){
				// getChildView reads columns 0, 1, 2, 3 and 6 by index, so this column order is
				// relied on.
				eventsByGroup[groupPosition] = db.rawQuery("SELECT schedules.rowid, sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.title, schedules.rowColor " +
					" FROM schedules " +
					" INNER JOIN sessions ON sessions.rowid = schedules.sessionId " +
					" INNER JOIN boothSchedules ON boothSchedules.scheduleId = schedules.rowid " +
					" WHERE date >= ? AND date < ? AND boothSchedules.boothId = ? ORDER BY schedules.date, UPPER(sessions.title) ", 
					new String[] { Long.toString(thisDayStart / 1000), Long.toString(thisDayEnd / 1000), Long.toString( extras.getLong("boothId") ) } );
			} else if( extras != null && extras.containsKey("selectedTracks") ){
				
				@SuppressWarnings("unchecked")
				HashMap<String, String> selectedTracks = (HashMap<String, String>) extras.getSerializable("selectedTracks");
				// Tracks are rebuilt from the extras the same way as in the constructor so each
				// day matches the constructor's filter.
				ArrayList<String> tracks = new ArrayList<String>();

				for( String s : selectedTracks.values() ){
					if( s != null ){
						tracks.add( s );
					}
				}

				eventsByGroup[groupPosition] = FMDatabaseConveniences.eventsOnDay(mContext, new Date(thisDayStart), tracks, extras.getString("type"), new ArrayList<>(), null);
               
			} else {
				eventsByGroup[groupPosition] = FMDatabaseConveniences.eventsOnDay(mContext, new Date(thisDayStart), new ArrayList<>(), null, new ArrayList<>(), null);
               
			}
		}
		return eventsByGroup[groupPosition];
	}

	/**
	 * Observers are not kept, so the list is never told of data changes; the days are fixed when
	 * the adapter is built.
	 */
	public void registerDataSetObserver(DataSetObserver observer) {

	}

	public void unregisterDataSetObserver(DataSetObserver observer) {

	}

}
