/*
 * Builds a multiple-choice list of the tracks that have sessions of the chosen session type,
 * grouped under one heading per track kind. It then turns the ticked rows into the
 * "selectedTracks" map of an Events or EventDays intent. onCreate runs one query sorted by kind
 * and then by title, so each change of kind opens a new section. It fills serverIds in the same
 * order as the adapter's rows, which lets onClick map checked positions back to track ids. Both
 * buttons share one click handler and differ only in the screen they open.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.talnora.android.followme.npe.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The tracks of a session type (extra "type") under one heading per track type, to be ticked in
 * any number. The ticked tracks go to Events (one day at a time) or to EventDays (every day by
 * groups) as "selectedTracks"; none ticked shows the whole type.
 */
public class TracksFilterActivity extends TimedDualPaneActivity implements View.OnClickListener {

	private String type;
	private final ArrayList<String> serverIds = new ArrayList<String>();	// by list position, null for headings

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_buttons);
		// The screen must be started with extras. The type fills both placeholders of
		// TracksListActivity.TYPE_WHERE below.
		type = extras.getString("type");
		setTimedAction("Tracks Filter");
		setTimedId(type);
		actionBar.setTitle(SyncEngine.localizeString(this, "Filter", "Filter", Events.CAPTION_CONTEXT));

		String language = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE).getString("language", null);
		// DISTINCT drops the repeats the join gives when a track has several sessions of the type.
		// An empty or null trackType falls back to 'Track', so such tracks share one section.
		// Ordering by upper(kind) keeps each kind together, which the section loop below relies
		// on.
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT DISTINCT tracks.serverId, tracks.title, tracks.rowid, "
				+ "coalesce(nullif(tracks.trackType, ''), 'Track') AS kind FROM tracks "
				+ "INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid "
				+ "INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId WHERE " + TracksListActivity.TYPE_WHERE
				+ " ORDER BY upper(kind), upper(tracks.title)", new String[] { type, type });
		SeparatedListAdapter adapter = new SeparatedListAdapter(this);
		String kind = null;
		ArrayList<String> titles = null;
		while (c.moveToNext()) {
			// A new section starts only when the kind changes, ignoring case, which matches the
			// upper() ordering. For example, "Topic" and "topic" sort together and share one
			// heading, named by the first one read.
			if (kind == null || !kind.equalsIgnoreCase(c.getString(3))) {
				kind = c.getString(3);
				// The list is handed to the section's adapter before it is filled, so the titles
				// added below show in this section.
				titles = new ArrayList<String>();
				// The heading is the translated kind with "s" appended, then localized. For
				// example, a kind translated as "Workshop" gives "Workshops".
				String plural = Utils.getTrackTypeTranslation(this, kind) + "s";
				adapter.addSection(SyncEngine.localizeString(this, plural, plural, Events.CAPTION_CONTEXT),
						new FormattedListArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, titles));
				// The heading takes a list position too, so it gets a null id to keep serverIds
				// aligned with the rows.
				serverIds.add(null);
			}
			// Column 2 is the track's rowid. The translation lookup receives it together with the
			// stored language, which is null when no language is saved.
			titles.add(Utils.getTrackTranslation(this, "title", c.getString(1), language, c.getString(2)));
			serverIds.add(c.getString(0));
		}
		c.close();
		// Multiple choice is what makes getCheckedItemPositions in onClick report the ticked rows.
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		setListAdapter(adapter);

		findViewById(R.id.buttonBar).setVisibility(View.VISIBLE);
		Button events = (Button) findViewById(R.id.leftAction);
		events.setText(SyncEngine.localizeString(this, "View Events", "View Events", Events.CAPTION_CONTEXT));
		events.setOnClickListener(this);
		Button days = (Button) findViewById(R.id.rightAction);
		days.setText(SyncEngine.localizeString(this, "All Days", "All Days", Events.CAPTION_CONTEXT));
		days.setOnClickListener(this);
	}

	public void onClick(View v) {
		HashMap<String, String> selectedTracks = new HashMap<String, String>();
		// The checked array can hold positions with the value false, so each entry's value is
		// tested as well as its id. Heading positions map to null and are skipped. Because the map
		// uses the server id as both key and value, a track is never entered twice.
		SparseBooleanArray checked = getListView().getCheckedItemPositions();
		for (int i = 0; i < checked.size(); i++) {
			String serverId = serverIds.get(checked.keyAt(i));
			if (checked.valueAt(i) && serverId != null) {
				selectedTracks.put(serverId, serverId);
			}
		}
		// The left button ("View Events") opens Events. Any other view, that is the right button
		// ("All Days"), opens EventDays.
		startActivity(TracksListActivity.eventsIntent(this, v.getId() == R.id.leftAction ? Events.class : EventDays.class, type, selectedTracks));
	}
}
