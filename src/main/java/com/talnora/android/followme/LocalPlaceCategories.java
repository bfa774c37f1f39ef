/*
 * Lists the categories of local places and opens the place list for the one picked. On create it
 * sets the localized title and captions, then runs one query for the distinct non-empty place
 * types and binds them to the list. Tapping a row opens LocalBusinesses with that row's type as
 * the "type" extra. The "all" handler opens LocalBusinesses with no extra.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talnora.android.followme.npe.R;

public class LocalPlaceCategories extends TimedDualPaneActivity implements AdapterView.OnItemClickListener {
	private static final String CAPTION_CONTEXT = "LocalPlaces";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTimedAction("Local Places Categories");
		
		setContentView(R.layout.abstract_categories);
		
		actionBar.setTitle(SyncEngine.localizeString(this,
                "Local Places",
                "Local Places",
                CAPTION_CONTEXT));
		
        TextView all = (TextView) this.findViewById(R.id.allAbstractsButton);
        all.setText(SyncEngine.localizeString(this,
                "All Places",
                "All Places",
                CAPTION_CONTEXT));
        
        TextView browse = (TextView) this.findViewById(R.id.list_header_title);
        browse.setText(SyncEngine.localizeString(this, 
        		"Browse by Category",
        		"Browse by Category",
        		CAPTION_CONTEXT));
        browse.setBackgroundDrawable(ListUtils.getListSeparatorImage(this));
        
        getListView().setOnItemClickListener(this);
        
        SQLiteDatabase db = FMDatabase.getDatabase(this);
        // GROUP BY upper(type) folds case variants such as "Cafe" and "CAFE" into one row, and
        // SQLite picks which spelling and rowid stand for the group. Rows with an empty type are
        // left out by length(type) > 0.
        Cursor types = db.rawQuery("SELECT rowid as _id, type FROM localPlaces WHERE length(type) > 0 GROUP BY upper(type) ORDER BY upper(type)", null);
        setListAdapter(new FormattedListCursorAdapter(this,
                R.layout.generic_list_row, 
                types, 
                new String[] { "type" }, 
                new int[] { R.id.list_complex_title }));
	}
	
	/**
	 * Starts LocalBusinesses without a "type" extra, so no category filter is passed along.
	 */
	public void allAbstractsClicked(View target) {
		Intent i = new Intent(this, LocalBusinesses.class);
		startActivity(i);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The type is read back from the row's displayed text, not from the cursor. Because the
		// title view is bound to the "type" column, the extra carries the spelling that was shown.
		TextView text = (TextView)view.findViewById(R.id.list_complex_title);
		String clickedType = text.getText().toString();
		Intent i = new Intent(this, LocalBusinesses.class);
		i.putExtra("type", clickedType);
		this.startActivity(i);
		parent.clearFocus();
	}
}
