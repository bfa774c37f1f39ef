/*
 * Lists the tracks of one track kind that have sessions of the given session type, and opens
 * Events for the track tapped. onCreate runs a single query and fills two parallel lists, server
 * ids and translated titles, in the same order, so a tapped position indexes both. TYPE_WHERE and
 * eventsIntent are also used by TracksFilterActivity, so both screens filter session types the
 * same way and pass the same extras.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.talnora.android.followme.npe.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The tracks of one track type within a session type (extras "type", "trackType", "singleTrack").
 * Picking a track opens Events with that track as its only selected track.
 */
public class TracksListActivity extends TimedDualPaneActivity {

	/**
	 * Session type "0" also holds the sessions with a negative typeId, as in Events.
	 */
	static final String TYPE_WHERE = "(sessions.typeId = ? OR (? = '0' AND sessions.typeId < 0))";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_buttons);
		final String type = extras.getString("type");
		String trackType = extras.getString("trackType");
		// With no trackType extra the screen lists plain tracks. "track" also matches tracks whose
		// type is empty or null, through the query's coalesce.
		if (trackType == null) trackType = "track";
		setTimedAction("Tracks");
		setTimedId(trackType);
		String plural = Utils.getTrackTypeTranslation(this, trackType) + "s";
		actionBar.setTitle(SyncEngine.localizeString(this, plural, plural, Events.CAPTION_CONTEXT));

		String language = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE).getString("language", null);
		// type is bound twice for TYPE_WHERE, then trackType is bound. Both sides are lowercased,
		// so "Workshop" matches "workshop". DISTINCT keeps a track with several sessions of the
		// type to one row.
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT DISTINCT tracks.serverId, tracks.title, tracks.rowid FROM tracks "
				+ "INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid "
				+ "INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId WHERE " + TYPE_WHERE
				+ " AND lower(coalesce(nullif(tracks.trackType, ''), 'track')) = lower(?) ORDER BY upper(tracks.title)",
				new String[] { type, type, trackType });
		// This is final so the click listener can read it. With a flat adapter, the list position
		// equals the index into this list.
		final ArrayList<String> serverIds = new ArrayList<String>();
		ArrayList<String> titles = new ArrayList<String>();
		while (c.moveToNext()) {
			serverIds.add(c.getString(0));
			titles.add(Utils.getTrackTranslation(this, "title", c.getString(1), language, c.getString(2)));
		}
		c.close();
		setListAdapter(new FormattedListArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, String> selectedTracks = new HashMap<String, String>();
				// A one-entry map keyed and valued by the tapped track's server id, the same shape
				// TracksFilterActivity builds.
				selectedTracks.put(serverIds.get(position), serverIds.get(position));
				startActivity(eventsIntent(TracksListActivity.this, Events.class, type, selectedTracks));
			}
		});
	}

	/**
	 * The HashMap goes into the intent as a Serializable extra, next to the session type the
	 * target screen filters by.
	 */
	static Intent eventsIntent(Context ctx, Class<?> screen, String type, HashMap<String, String> selectedTracks) {
		Intent i = new Intent(ctx, screen);
		i.putExtra("type", type);
		i.putExtra("selectedTracks", selectedTracks);
		return i;
	}
}
