package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talnora.android.followme.npe.R;

/**
 * The speaker types (speakerTypes.type) with an "All Speakers" row, as PeopleGroups lists the
 * people groups. A type opens Speakers with "speakerTypeId", All Speakers opens it unfiltered.
 */
public class SpeakerCategories extends TimedDualPaneActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	private static final String CAPTION_CONTEXT = "Speakers";

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// id is the rowId of one row of that type, which Speakers looks the type up by.
		Intent i = new Intent(this, Speakers.class);
		i.putExtra("speakerTypeId", id);
		startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Speaker Categories");
		setContentView(R.layout.people_groups);
		actionBar.setTitle(SyncEngine.localizeString(this, "Speakers", "Speakers", CAPTION_CONTEXT));

		TextView all = (TextView) findViewById(R.id.btnAllPeople);
		all.setText(SyncEngine.localizeString(this, "All Speakers", "All Speakers", CAPTION_CONTEXT));
		all.setOnClickListener(this);
		TextView browse = (TextView) findViewById(R.id.list_header_title);
		browse.setText(SyncEngine.localizeString(this, "Browse by Type", "Browse by Type", CAPTION_CONTEXT));
		browse.setBackgroundDrawable(ListUtils.getListSeparatorImage(this));

		getListView().setOnItemClickListener(this);
		Cursor items = FMDatabase.getDatabase(this).rawQuery(
				"SELECT rowId as _id, type FROM speakerTypes WHERE type IS NOT NULL GROUP BY type ORDER BY upper(type)", null);
		setListAdapter(new FormattedListCursorAdapter(this, R.layout.generic_list_row, items,
				new String[] { "type" }, new int[] { R.id.list_complex_title }));
	}

	@Override
	public void onClick(View v) {
		startActivity(new Intent(this, Speakers.class));
	}
}
