/*
 * Lists each distinct people group and opens the People list for the chosen one, or for everyone
 * through the All People button. The list query groups peopleGroups by groupName and exposes a
 * rowId as _id. A click looks the name back up by that id and passes it as the "groupName" extra,
 * which People reads on every load.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talnora.android.followme.npe.R;

/**
 * Loads data from the peopleGroups table and populates a list
 * from it. On item click, it starts a new People with a "groupName" parameter
 * in the intent.
 *
 */
public class PeopleGroups extends TimedDualPaneActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	private static final String CAPTION_CONTEXT = "People";
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// id is the clicked row's _id, a peopleGroups rowId from the list query, so this fetches
		// that row's group name.
		Cursor group = FMDatabase.getDatabase(this).rawQuery("SELECT groupName FROM peopleGroups WHERE rowId = ?", 
				new String[] {Long.toString(id)});
		group.moveToFirst();
		
		Intent i = new Intent(this, People.class);
		i.putExtra("groupName", group.getString(0));
		group.close();
		startActivity(i);
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTimedAction("People Groups");
		
		setContentView(R.layout.people_groups);
		
		actionBar.setTitle(SyncEngine.localizeString(this, "People", "People", "People"));
		
		TextView btnAllPeople = (TextView) findViewById(R.id.btnAllPeople);
		btnAllPeople.setText(SyncEngine.localizeString(this, "All People", "All People", "People"));
		btnAllPeople.setOnClickListener(this);
		
		TextView browse = (TextView) findViewById(R.id.list_header_title);
		browse.setText(SyncEngine.localizeString(this, "Browse by %%Group%%", "Browse by %%Group%%", "People"));
		browse.setBackgroundDrawable(ListUtils.getListSeparatorImage(this));
		
		getListView().setOnItemClickListener(this);
		
		Cursor items = FMDatabase.getDatabase(this)
		.rawQuery("SELECT rowId as _id, groupName FROM peopleGroups GROUP BY groupName", null);
		setListAdapter(new FormattedListCursorAdapter(this,
				R.layout.generic_list_row, items,
				new String[] { "groupName" },
				new int[] { R.id.list_complex_title }));
    }
    
	  @Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnAllPeople:
				// No extra is added, so People clears groupName and shows everyone.
				Intent i = new Intent(this, People.class);
				startActivity(i);
				break;
			default:
				break;
			}
		}
}
