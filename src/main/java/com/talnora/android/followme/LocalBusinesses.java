/*
 * Shows the places stored in the localPlaces table as a filterable list, grouped into sections by
 * type, or by "type - subtype", when the data carries those columns. handleEventsAction picks
 * which screen to open from counts of distinct types or subtypes. On create and on each filter
 * change, setupList cancels any running InitializeListTask and starts a new one. In the background
 * that task queries through getLocalPlacesCursor, which also sets the useTypes and useSubtypes
 * flags. It then sorts the rows and builds either a sectioned or a flat adapter together with
 * rowIdMap, through which a tap maps the list position back to a row id for the detail screen.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.npe.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LocalBusinesses extends TimedSearchableListActivity implements AdapterView.OnItemClickListener, DialogInterface.OnCancelListener{
	
	private static final String CAPTION_CONTEXT = "LocalPlaces";

	public static final String ITEM_TITLE = "title";
	
	/**
	 * Category of the last item placed while sections are built; isPlaceInNewCategory compares
	 * against it.
	 */
	String previousCategory;
	/**
	 * Maps a list position to a localPlaces rowid, with positions counting the section header
	 * slots; it is rebuilt on each background run.
	 */
	private HashMap<Integer, Long> rowIdMap;
	
	private String type;
	private String subtype;
	
	/**
	 * Set by getLocalPlacesCursor and read afterwards by the sort and the adapter build to choose
	 * the grouping, so the query has to run first.
	 */
	boolean useTypes;
	boolean useSubtypes;

	EditText etSearchText;
	
	private InitializeListTask initListTask;
	
	/**
	 * A subtype always opens this list directly. Otherwise the screen is LocalPlaceCategories when
	 * there is more than one distinct subtype for the given type, or more than one distinct type
	 * when no type is given; a count of 0 or 1 opens this list. Example: subtypes 'Cafe' and
	 * 'cafe' count as one through upper(), so the list opens.
	 */
	public static Intent handleEventsAction(Context ctx, HashMap<String, String> params) {
		Intent intent;
		// if a subtype is present, go straight to the respective list
		if (params.containsKey("subtype")) {
			intent = new Intent(ctx, LocalBusinesses.class);
			intent.putExtra("subtype", params.get("subtype"));
		// if a type is present, go to the respective list or to the categories
		} else if (params.containsKey("type")) {
			// The number of subtypes of the type, with case ignored (0 for a type without places).
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT COUNT(DISTINCT upper(subtype)) FROM localPlaces WHERE type = ?", new String[]{params.get("type")});
			// A COUNT query always yields exactly one row, so moveToNext lands on it.
			c.moveToNext();
			if (c.getInt(0) > 1) {
				intent = new Intent(ctx, LocalPlaceCategories.class);				
			} else {
				intent = new Intent(ctx, LocalBusinesses.class);
			}
			intent.putExtra("type", params.get("type"));
		} else {
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT COUNT(DISTINCT(type)) FROM localPlaces", null);
			c.moveToNext();
			if (c.getInt(0) > 1) {
				intent = new Intent(ctx, LocalPlaceCategories.class);				
			} else {
				intent = new Intent(ctx, LocalBusinesses.class);
			}
		}
		return intent;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
setTimedAction("Local Places"); 
		setupList();
	}
	
	/**
	 * The extras are read only on the first launch; a filter refresh keeps the type and subtype
	 * chosen then. The earlier task is cancelled before its replacement because a cancelled
	 * AsyncTask skips onPostExecute, so only the newest run sets the adapter.
	 */
	private void setupList() {
		if (isFirstLaunch()) {	
			preInitialization();
		} 	
	if (this.initListTask == null) {			
		this.initListTask = new InitializeListTask();			
	} else {			
		this.initListTask.cancel(true);			
		this.initListTask = new InitializeListTask();			
	}			
	
	// Clears any dialog still showing; the new task's onPreExecute shows its own.
	this.dismissProgressDialog();
initListTask.execute();		
	}
	
	
	/**
	 * When both extras are present, both are kept as filters and the subtype wins the title; with
	 * neither, the localized 'Local Places' caption is used.
	 */
	private void preInitialization() {
		type = null;
		subtype = null;
 
		String title = null;
		if ((getIntent().getExtras() != null) && getIntent().getExtras().containsKey("type")) {
			title = type = getIntent().getExtras().getString("type");
		}
		if ((getIntent().getExtras() != null) && (getIntent().getExtras().containsKey("subtype"))) {
			title = subtype = getIntent().getExtras().getString("subtype");
		}
		if (title == null) {
			title = SyncEngine.localizeString(this, "Local Places", "Local Places", CAPTION_CONTEXT);
		}
		
		actionBar.setTitle(title);
		setSearchBoxHint(title);
		TextView empty = (TextView)findViewById(android.R.id.empty);
		empty.setText(SyncEngine.localizeString(this, "emptyLocalPlaces", "There are no %%Local Places%%", CAPTION_CONTEXT));		
	}
		
	
	@Override
	public void onCancel(DialogInterface dialog) {
		this.cancelListInitialization();
	}
	
	/**
	 * On the first launch no list has been shown yet, so cancelling closes the screen; a later
	 * cancel keeps the current list.
	 */
	private void cancelListInitialization(){		
	this.dismissProgressDialog();
	if (this.initListTask != null){			
		this.initListTask.cancel(true);		
	}		
	if(isFirstLaunch()){			
		this.finish();		
	}	
	}
	
	@Override
	public void filterList() {
		setupList();
	}
	
	public Map<String, String> createItem(String title){	
		Map<String, String> item = new HashMap<String, String>();	
		item.put(ITEM_TITLE, title);	
		return item;
	}
	
	/**
	 * Returns true only when a previous category exists and differs from the given one; a null
	 * previousCategory counts as no change.
	 */
	private boolean isPlaceInNewCategory(String category){		
		if(this.previousCategory != null && !this.previousCategory.equals(category)){		
			return true;	
		}else{		
			return false;	
		}
	}
	
	/**
	 * Chooses among three filters (subtype, type, or none), then probes whether any row in the
	 * whole table has both a nonempty type and subtype, or at least a type. The probe decides
	 * which columns to select and which flags to set. Columns come back as _id, name, then type
	 * and subtype when selected, and doInBackground reads them by index. A non-null constraint
	 * matches names containing it: 'pi' becomes '%pi%'.
	 */
	private Cursor getLocalPlacesCursor(String constraint) {
		SQLiteDatabase mDb = FMDatabase.getDatabase(this);
		Cursor c;
		// if a subtype
		if (subtype != null) {
			// if types and subtypes both exist
			if (FMDatabase.queryHasResults(this, "SELECT DISTINCT  type, subtype FROM localPlaces WHERE type IS NOT NULL AND type != '' AND subtype IS NOT NULL AND subtype != '' LIMIT 1", null)) {
				if (constraint != null) {
					c = mDb.rawQuery("SELECT DISTINCT  rowid as _id, name, type, subtype FROM localPlaces WHERE subtype = ? AND name LIKE ? ORDER BY type || ' - ' || subtype", new String[]{subtype, "%" + constraint + "%"});
				} else {
					c = mDb.rawQuery("SELECT DISTINCT  rowid as _id, name, type, subtype FROM localPlaces WHERE subtype = ? ORDER BY type || ' - ' || subtype", new String[]{subtype});
				}
				useTypes = true;
				useSubtypes = true;
			} else {
				if (constraint != null) {
					c = mDb.rawQuery("SELECT DISTINCT rowid as _id, name, type FROM localPlaces WHERE subtype = ? AND name LIKE ? ORDER BY type, upper(name)", new String[]{subtype, "%" + constraint + "%"});
				} else {
					c = mDb.rawQuery("SELECT DISTINCT rowid as _id, name, type FROM localPlaces WHERE subtype = ? ORDER BY type, upper(name)", new String[]{subtype});
				}
				useTypes = true;
			}
		} else if (type != null) {
			// if subcategories exist
			if (FMDatabase.queryHasResults(this, "SELECT DISTINCT type, subtype FROM localPlaces WHERE type IS NOT NULL AND type != '' AND subtype IS NOT NULL AND subtype != '' LIMIT 1", null)) {			
				if (constraint != null) {
					c = mDb.rawQuery("SELECT DISTINCT  rowid as _id, name, type, subtype FROM localPlaces WHERE type = ? AND name LIKE ? ORDER BY type || ' - ' || subtype", new String[]{type, "%" + constraint + "%"});
				} else {
					c = mDb.rawQuery("SELECT DISTINCT  rowid as _id, name, type, subtype FROM localPlaces WHERE type = ?\t ORDER BY type || ' - ' || subtype", new String[]{type});
				}
				useTypes = true;
				useSubtypes = true;
			} else {
				if (FMDatabase.queryHasResults(this, "SELECT type FROM localPlaces WHERE type IS NOT NULL AND type != '' LIMIT 1", null)) {				
					if (constraint != null) {
						c = mDb.rawQuery("SELECT DISTINCT  rowid as _id, name, type FROM localPlaces WHERE type = ? AND name LIKE ? ORDER BY type, upper(name)", new String[]{type, "%" + constraint + "%"});
					} else {
						c = mDb.rawQuery("SELECT DISTINCT  rowid as _id, name, type FROM localPlaces WHERE type = ? ORDER BY type, upper(name)", new String[]{type});
					}
					useTypes = true;
				} else {
					if (constraint != null) {
						c = mDb.rawQuery("SELECT DISTINCT  rowid as _id, name FROM localPlaces WHERE name LIKE ? ORDER BY upper(name)", new String[]{"%" + constraint + "%"});
					} else {
						c = mDb.rawQuery("SELECT DISTINCT  rowid as _id, name FROM localPlaces ORDER BY upper(name)", null);
					}
				}
			}
		} else {
			if (FMDatabase.queryHasResults(this, "SELECT type, subtype FROM localPlaces WHERE type IS NOT NULL AND type != '' AND subtype IS NOT NULL AND subtype != '' LIMIT 1", null)) {			
				if (constraint != null){
					c = mDb.rawQuery("SELECT DISTINCT  rowid as _id, name, type, subtype FROM localPlaces WHERE name LIKE ? ORDER BY type || ' - ' || subtype", new String[]{"%" + constraint + "%"});
				} else {
					c = mDb.rawQuery("SELECT DISTINCT  rowid as _id, name, type, subtype FROM localPlaces ORDER BY type || ' - ' || subtype", null);
				}
				useTypes = true;
				useSubtypes = true;
			} else {				
				if (FMDatabase.queryHasResults(this, "SELECT DISTINCT  type FROM localPlaces WHERE type IS NOT NULL AND type != '' LIMIT 1", null)) {				
					if (constraint != null) {
						c = mDb.rawQuery("SELECT DISTINCT  rowid as _id, name, type FROM localPlaces WHERE name LIKE ? ORDER BY type, upper(name)", new String[]{"%" + constraint + "%"});
					} else {
						c = mDb.rawQuery("SELECT DISTINCT  rowid as _id, name, type FROM localPlaces ORDER BY type, upper(name)", null);
					}
					useTypes = true;
				} else {
					if (constraint != null) {
						c = mDb.rawQuery("SELECT DISTINCT  rowid as _id, name FROM localPlaces WHERE name LIKE ? ORDER BY upper(name)", new String[]{"%" + constraint + "%"});
					} else {
						c = mDb.rawQuery("SELECT DISTINCT  rowid as _id, name FROM localPlaces ORDER BY upper(name)", null);
					}
				}
			}
		}
		return c;
	}

	/**
	 * A cursor adapter already reports row ids. Otherwise the position is looked up in rowIdMap,
	 * which numbers header slots the same way the list does.
	 */
	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
		Intent i = new Intent(LocalBusinesses.this, LocalPlaceDetail.class);
		if (this.getListView().getAdapter() instanceof AlphaSimpleCursorAdapter) {
			i.putExtra("id", id);
		} else {
			i.putExtra("id", rowIdMap.get(position));
		}
		startActivity(i);
		listView.clearFocus();
	}

	/**
	 * Row data for sorting; rowid stays a string until the adapter build turns it into a Long.
	 */
	private class SortableLocalPlace extends SortableListData {
		public SortableLocalPlace(Context ctx) {
				super(ctx);
			}
		String rowid;
		String type;
		String subtype;
		
		/**
		 * Builds each side's collation key once, from 'type - subtype', type alone or name
		 * according to the flags, then defers to the base comparison. Because keys are cached, the
		 * flags must not change while a list is being sorted.
		 */
		@Override
		public int compareTo(SortableListData another) {
			if (useTypes && useSubtypes) {
				if (key == null) key = collator.getCollationKey(type + " - " + subtype);
				if (another.key == null) another.key = collator.getCollationKey(((SortableLocalPlace)another).type + " - " + ((SortableLocalPlace)another).subtype);
			} else if (useTypes && !useSubtypes) {
				if (key == null) key = collator.getCollationKey(type);
				if (another.key == null) another.key = collator.getCollationKey(((SortableLocalPlace)another).type);
			} else {
				if (key == null) key = collator.getCollationKey(name);
				if (another.key == null) another.key = collator.getCollationKey(another.name);
			}
			return super.compareTo(another);
		}
	}

	private class InitializeListTask extends AsyncTask<Void, Void, ListAdapter>{
		
		@Override
		public void onPreExecute() {
			showProgressDialog(LocalBusinesses.this);			
		}
		
		@Override
		protected ListAdapter doInBackground(Void... params) {
			ListAdapter sa = null;
			// Collects the items of the section being built; it is replaced after each completed
			// section.
			List<Map<String, String>> itemList = new LinkedList<Map<String, String>>();		

			resetPreviousSection();
			
			Cursor c = getLocalPlacesCursor(getFilterText());		

		ArrayList<SortableLocalPlace> localPlacesList = new ArrayList();
				
		while(c.moveToNext()){	
			SortableLocalPlace localPlace = new SortableLocalPlace(LocalBusinesses.this);
			localPlace.rowid = c.getString(0);			
			localPlace.name = c.getString(1);			
			localPlace.sortText = localPlace.name;
			// sortText ends up as the subtype, else the type, else the name, and becomes 'type -
			// subtype' when both flags are set. A null column leaves the matching field null.
			if (!c.isNull(2)) {
				localPlace.type = c.getString(2);
				localPlace.sortText = localPlace.type;
			}
			if (!c.isNull(3)) {
				localPlace.subtype = c.getString(3);
				localPlace.sortText = localPlace.subtype;
			}
			if (useTypes && useSubtypes) {
				localPlace.sortText = localPlace.type + " - " + localPlace.subtype;
			}
			localPlacesList.add(localPlace);
		}
		c.close();
		
		Collections.sort(localPlacesList);
			
		// Recreated on every run, so positions from an earlier list are discarded.
		rowIdMap = new HashMap();
					
	// positions in rowIdMap skip the section header rows
	if (useTypes && useSubtypes) {				
		sa = new SeparatedListAdapter(LocalBusinesses.this);				
		if (!localPlacesList.isEmpty()) {					
			// Example: places A and B in category X and C in category Y get positions 1, 2 and 4,
			// while positions 0 and 3 are the headers of X and Y.
			SortableLocalPlace lp = localPlacesList.get(0);				
			String category;
			// A place with no subtype is grouped under its type alone.
			if (lp.subtype == null) category = lp.type;
			else category = lp.type + " - " + lp.subtype;
			itemList.add(createItem(lp.name));				
			previousCategory = category;						
			rowIdMap.put(1, new Long(lp.rowid));					
		
			int index = 2;			
			for (int i=1; i<localPlacesList.size(); i++) {				
				lp = localPlacesList.get(i);				
				if (lp.subtype == null) category = lp.type;
				else category = lp.type + " - " + lp.subtype;					
				// On a category change the collected items become a section headed by the previous
				// category, and index skips one slot for the next header.
				if (isPlaceInNewCategory(category)) {					
					((SeparatedListAdapter)sa).addSection(previousCategory, new LocalBusinessAdapter(LocalBusinesses.this, itemList));					
					itemList = new LinkedList<Map<String,String>>();					
					index++;				
				}							
				previousCategory = category;				
				itemList.add(createItem(lp.name));				
				rowIdMap.put(index, new Long(lp.rowid));				
				index++;						
			}					
			((SeparatedListAdapter)sa).addSection(previousCategory, new LocalBusinessAdapter(LocalBusinesses.this, itemList));					
						
		}
	} else if (useTypes && !useSubtypes) {				
		sa = new SeparatedListAdapter(LocalBusinesses.this);				
		if (!localPlacesList.isEmpty()) {					
			SortableLocalPlace lp = localPlacesList.get(0);				
			String category = lp.type;												
			itemList.add(createItem(lp.name));				
			previousCategory = category;						
			rowIdMap.put(1, new Long(lp.rowid));					
						
			int index = 2;			
			for (int i=1; i<localPlacesList.size(); i++) {				
				lp = localPlacesList.get(i);				
				category = lp.type;					
														
				if (isPlaceInNewCategory(category)) {					
					((SeparatedListAdapter)sa).addSection(previousCategory, new LocalBusinessAdapter(LocalBusinesses.this, itemList));					
					itemList = new LinkedList<Map<String,String>>();					
					index++;				
				}							
				previousCategory = category;				
				itemList.add(createItem(lp.name));				
				rowIdMap.put(index, new Long(lp.rowid));				
				index++;						
			}					
			((SeparatedListAdapter)sa).addSection(previousCategory, new LocalBusinessAdapter(LocalBusinesses.this, itemList));		
		}				
	} else {	
		// Without grouping there are no header rows, so positions follow list order from 0.
		if (!localPlacesList.isEmpty()) {					
			for(int i=0; i<localPlacesList.size(); i++){				
				SortableLocalPlace lp = localPlacesList.get(i);				
				itemList.add(createItem(lp.name));				
				rowIdMap.put(i, new Long(lp.rowid));			
			}				
			sa = new LocalBusinessAdapter(LocalBusinesses.this, itemList);		
		}			
	}					
			return sa;
		}
		
		@Override
		public void onPostExecute(ListAdapter listAdapter){
			dismissProgressDialog();			
			setListAdapter(listAdapter);			
			setOnItemClickListener(LocalBusinesses.this);		
			firstLaunchComplete();
		}
	}

	/**
	 * Adapter over maps that each hold a title under ITEM_TITLE; getItemId returns the position,
	 * so item ids from it are positions rather than row ids.
	 */
	public class LocalBusinessAdapter extends BaseAdapter{
		Context ctx;
		List<Map<String, String>> items;

		public LocalBusinessAdapter(Context ctx, List<Map<String, String>> items){
			this.ctx = ctx;
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are built once and reused through the ListViewHolder stored in the tag. Only
			// the title is filled, and the font limits are applied again on each bind.
			View row=convertView;
			ListViewHolder holder;
			if(row==null)			
			{			
				row = ListUtils.getListLayout(ctx);				
				holder = new ListViewHolder();				
				holder.listTitle = (TextView)row.findViewById(R.id.list_complex_title);							
				row.setTag(holder);			
			}									
			else			
			{			
				holder = (ListViewHolder)row.getTag();			
			}			
						
			Map<String, String> item = items.get(position);			
			holder.listTitle.setText(item.get(ITEM_TITLE));		
			ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
			return row;

		}
		
	}
	
}
