package com.talnora.android.followme;

import android.os.Bundle;
import android.widget.ExpandableListView;

import java.util.Date;

/**
 * Every day of a selection of sessions as an expandable group (EventsExpandableListAdapter), with
 * Events' extras: "boothId" for a booth's sessions, or "selectedTracks" and "type". The first day on
 * or after today starts open.
 */
public class EventDays extends TimedExpandableListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction(Events.CAPTION_CONTEXT);
		actionBar.setTitle(SyncEngine.localizeString(this, Events.CAPTION_CONTEXT, Events.CAPTION_CONTEXT, Events.CAPTION_CONTEXT));
		EventsExpandableListAdapter adapter = new EventsExpandableListAdapter(this, extras);
		ExpandableListView list = getExpandableListView();
		list.setAdapter(adapter);
		int open = adapter.eventStartDates.size() - 1;
		Date today = FMDatabase.floorDateToDay(this, new Date());
		for (int i = open; i >= 0; i--) {
			if (!adapter.eventStartDates.get(i).before(today)) open = i;
		}
		if (open >= 0) list.expandGroup(open);
	}
}
