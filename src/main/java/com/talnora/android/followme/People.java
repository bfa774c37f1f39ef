/*
 * Shows a searchable, sectioned list of people from the database, limited to one group when the
 * "groupName" intent extra is present, or to favorite names read from the user database. Each load
 * runs through InitializeListTask. The UI thread captures the filter text, and the background step
 * sets groupName and bookmarks. getPeopleCursor turns those fields into one of four SQL queries,
 * and setupListAdapter turns the rows into sections plus rowIdMap, which maps list positions to
 * person row ids for onItemClick. onCreate and filterList both restart this load, cancelling any
 * earlier task, and PeopleAdapter draws rows through a static image loader set up before the first
 * load.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.npe.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class People extends TimedSearchableListActivity implements
		AdapterView.OnItemClickListener,
		DialogInterface.OnCancelListener {
	/**
	 * Keys of the per-row maps built by createItem and read back by PeopleAdapter.getView.
	 */
	public static final String ITEM_ROWID = "rowid";
	public static final String ITEM_TITLE = "title";
	public static final String ITEM_PHOTOURL = "photoUrl";
	private static final String CAPTION_CONTEXT = "People";
	
	private InitializeListTask initListTask;
	
	/**
	 * Filled by setupListAdapter; keys are positions in the sectioned list with headers counted,
	 * values are people row ids.
	 */
	HashMap<Integer, Long> rowIdMap;
	int index = 0;
	/**
	 * When true, doInBackground builds bookmarks and every query is restricted to names stored in
	 * userPersonTags.
	 */
	boolean filterFavorites = false;
	String groupName = null;
	/**
	 * SQL condition of the form people.name IN(...) built in doInBackground, or null when
	 * favorites are not filtered; it is spliced directly into the query text.
	 */
	StringBuilder bookmarks;
	
	/**
	 * Static so every PeopleAdapter shares it; initialized once in onPreExecute, before any
	 * adapter draws a row.
	 */
	static ImageLoader imageLoader;

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancel background tasks
		dismissProgressDialog();
		cancelListInitialization();
		// While the first load has not completed there is nothing to show, so cancelling it closes
		// the activity.
		if (isFirstLaunch())
			finish();
	}
	
	
	public static Intent handlePeopleAction(Context ctx) {
		// Check for people groups data
		Intent i;
		try {
			// Any row in peopleGroups sends the user to the group browser first; otherwise the
			// intent goes straight to the full list.
			if (FMDatabase.queryHasResults(ctx, 
					"SELECT rowId FROM peopleGroups", null)) { 
				
				i = new Intent(ctx, PeopleGroups.class);
			} else {
				i = new Intent(ctx, People.class);
			}
		} catch (Exception e) {
			// The peopleGroups table may not exist
			i = new Intent(ctx, People.class);
		}
		return i;
	}
	
	/**
	 * Invoked upon creation of People activity. Sets the timed action and starts loading the list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setTimedAction(CAPTION_CONTEXT);
		
		setupPeopleList();

	}

	public Map<String, String> createItem(String rowid, String title, String photoUrl) {
		Map<String, String> item = new HashMap<String, String>();
		item.put(ITEM_ROWID, rowid);
		item.put(ITEM_TITLE, title);
		item.put(ITEM_PHOTOURL, photoUrl);
		return item;
	} 
	
	/**
	 * Reads id, name, sort text and photo URL by column index, so it depends on the column order
	 * shared by every query in getPeopleCursor; it also closes the cursor.
	 */
	private SeparatedListAdapter setupListAdapter(Cursor people) {
		resetPreviousSection();
		
		ArrayList<Person> personsList = new ArrayList<Person>();
		while (people.moveToNext()) {
			Person person = new Person(this);
			
			person.rowid = people.getString(0);
			person.name = people.getString(1);
			person.sortText = people.getString(2);
			person.photoUrl = people.getString(3);
			personsList.add(person);
		}
		people.close();
		// Reorders by Person's own comparison, which decides how rows fall into sections below.
		Collections.sort(personsList); 
		
		SeparatedListAdapter adapter = new SeparatedListAdapter(this);
		List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();

		rowIdMap = new HashMap<Integer, Long>();
		// Position 0 is the first section header, so the first person sits at 1, and each later
		// header costs one extra position. E.g. names A1, A2, B1 with a new section detected at
		// B1: A1 maps to 1, A2 to 2, the B header takes 3, B1 maps to 4.
		int mapPosition = 1;
		if (!personsList.isEmpty()) {
			for (Person person : personsList) {
				currentSection = person.getSection();
				if (isListItemInNewSection()) {
					adapter.addSection(getSectionTitle(), new PeopleAdapter(this, tempList));
					tempList = new LinkedList<Map<String, String>>();
					mapPosition++;
				}
				previousSection = currentSection;
				
				tempList.add(createItem(person.rowid, person.name, person.photoUrl));
				rowIdMap.put(mapPosition, Long.parseLong(person.rowid));
				
				mapPosition++;
			}
			// The last group never meets a section change inside the loop, so it is added here; an
			// empty result gives an adapter with no sections.
			adapter.addSection(getSectionTitle(), new PeopleAdapter(this, tempList));
		}
		
		return adapter;
	}

	/**
	 * Chooses among four queries: with or without favorites, with or without a join on
	 * peopleGroups. All return the same four columns in the order setupListAdapter expects.
	 */
	private Cursor getPeopleCursor(CharSequence constraint) {
		// Handle search term filtering
		String searchFilterText = "";
		if (constraint != null) {
			// Escape single quotes so the search text stays inside the SQL literals
			String escaped = constraint.toString().replace("'", "''");
			// A null constraint adds no condition; otherwise the text must appear somewhere in
			// name, title, company or bio.
			searchFilterText = 
					"AND (people.name LIKE '%" + escaped + "%' "
					+ "OR people.title LIKE '%" + escaped + "%' "
					+ "OR people.company LIKE '%" + escaped + "%' "
					+ "OR people.bio LIKE '%" + escaped + "%')";
		}
		
		// Handle favorites filtering
		if (!filterFavorites || bookmarks == null) {
			if (groupName == null) {
				return FMDatabase
						.getDatabase(this)
						.rawQuery("SELECT rowId as _id, name, sortText as alpha, photoUrl FROM people "
								+ "WHERE hide = 0 " + searchFilterText + " ORDER BY upper(sortText)", null);
			} else {
				// groupName is bound as a parameter; a person appears once for each matching
				// peopleGroups row.
				return FMDatabase
						.getDatabase(this)
						.rawQuery(
								"SELECT people.rowId as _id, people.name, sortText as alpha, photoUrl "
								+ "FROM people, peopleGroups "
								+ "WHERE people.rowId = peopleGroups.personID "
								+ "AND peopleGroups.groupName = ? "
								+ "AND hide = 0 "
								+ searchFilterText
								+ " ORDER BY upper(people.sortText)", new String[] {groupName});
			}
		} else {
			if (groupName == null) {
				return FMDatabase
						.getDatabase(this)
						.rawQuery("SELECT rowId as _id, name, sortText as alpha, photoUrl FROM people "
								+ "WHERE " + bookmarks.toString() + " AND hide = 0 "
								+ searchFilterText + " ORDER BY upper(sortText)", null);
			} else {
				return FMDatabase
						.getDatabase(this)
						.rawQuery(
								"SELECT people.rowId as _id, people.name, sortText as alpha, photoUrl "
								+ "FROM people,"
								+ "peopleGroups "
								+ "WHERE " + bookmarks.toString() + "AND people.hide = 0 "
								+ "AND people.rowId = peopleGroups.personID "
								+ "AND peopleGroups.groupName = ? " + searchFilterText
								+ " ORDER BY upper(people.sortText)", new String[] {groupName});
			}
		}
	}

	/**
	 * On Person Item Click, go to PersonDetail
	 */
	@Override
	public void onItemClick(AdapterView<?> parent,
			View view, int position, long id) {
		// Launch intent for person detail
		Intent i = new Intent(this, PersonDetail.class);
		
		// position counts section headers too, matching the numbering built in setupListAdapter.
		i.putExtra("id", rowIdMap.get(position));
		startActivity(i);
		parent.clearFocus();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	
	@Override
	public void filterList() {
		setupPeopleList();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stores the last visible row position when the screen is left.
		index = getListView().getLastVisiblePosition();
	}
	
	private void setupPeopleList() {
		// Setup Views
		if (isFirstLaunch()) {
			preInitialization();
		}
		// An AsyncTask instance can execute only once, so a fresh task is made each time; a
		// running one is cancelled first so its stale result is not applied.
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
	 * Cancels the pending list initialization task.
	 */
	private void cancelListInitialization() {
		if (initListTask != null)
			initListTask.cancel(true);
	}
	
	private void preInitialization() {
		String pageTitle = SyncEngine.localizeString(this, "People", "People", "People"); 
		
		TextView empty = (TextView) findViewById(android.R.id.empty);
		empty.setText(SyncEngine.localizeString(this, "emptyPeople", "There are currently no %%people%% available", "People"));
		
		setSearchBoxHint(pageTitle);
		actionBar.setTitle(pageTitle);
	}
	
	/**
	 * Adds a row id and photo URL to the name and sort text held by SortableListData, whose
	 * section and ordering drive the grouping.
	 */
	private class Person extends SortableListData {
		public Person(Context ctx) {
			super(ctx);
		}

		String rowid;
		String photoUrl;
	}
	
	/**
	 * Query and adapter building run off the UI thread; onPreExecute and onPostExecute run on the
	 * UI thread around that work.
	 */
	private class InitializeListTask extends AsyncTask<Void, Void, ListAdapter> {
		private String constraint;
		@Override
		public void onPreExecute() {
			// Initialize the image loader
			if (imageLoader == null) {
				imageLoader = ImageLoader.getInstance();
				imageLoader.init(ImageLoaderConfiguration.createDefault(People.this));
			}
			
			showProgressDialog(People.this);
			// The filter text is read here on the UI thread and kept for the background step.
			constraint = getFilterText();
		}
		
		@Override
		protected ListAdapter doInBackground(Void... params) {
			resetPreviousSection();
			
			// Check for group filtering
			Bundle extras = getIntent().getExtras();
			// The extra is read on every load, so a list opened from PeopleGroups stays limited to
			// that group across searches.
			if (extras != null && extras.containsKey("groupName")) {
				groupName = extras.getString("groupName");
				setTimedId(groupName);
			} else {
				groupName = null;
			}			
			
			// Check for favorite filtering
			if (filterFavorites) {
				// Each tagged name becomes a quoted literal, e.g. Ann and O'Neil give people.name
				// IN('Ann','O''Neil').
				Cursor c = UserDatabase.getDatabase(People.this).rawQuery("SELECT name FROM userPersonTags", null);
				bookmarks = new StringBuilder();
				bookmarks.append("people.name IN(");
				boolean first = true;
				while (c.moveToNext()) {
					if (first) {
						first = false;
					} else {
						bookmarks.append(',');
					}
					String name = c.getString(0);
					bookmarks.append('\'');
					// Escape single quotes so names like O'Neil stay inside the SQL literal
					bookmarks.append(name == null ? null : name.replace("'", "''"));
					bookmarks.append('\'');
				}
				bookmarks.append(")");
				c.close();
			} else {
				bookmarks = null;
			}
			
			// groupName and bookmarks must be set above before getPeopleCursor reads them.
			return setupListAdapter(getPeopleCursor(constraint));
		}
		
		@Override
		public void onPostExecute(ListAdapter listAdapter) {
			dismissProgressDialog();
			
			setListAdapter(listAdapter);
			setOnItemClickListener(People.this);
			// Marks the first load as done, so a later cancel no longer closes the activity.
			firstLaunchComplete();
		}
	}
	
	/**
	 * Adapter for the rows of a single section; ctx supplies the row layout, resources and text
	 * sizing.
	 */
	public static class PeopleAdapter extends BaseAdapter {
		
		Context ctx;
        List<Map<String, String>> items;
        Bitmap placeHolder;
        DisplayImageOptions options;
        
        public PeopleAdapter(Context ctx, List<Map<String, String>> items) {
        	this.ctx = ctx;
            this.items = items;
            placeHolder = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.defaultprofilephoto);
            options = ListUtils.getListDisplayImageOptions();
        }
        
        
		public int getCount() {
			return items.size();
		}

		public Object getItem(int i) {
			return items.get(i);
		}

		public long getItemId(int i) {
			// The item id is just the position within this section.
			return i;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ListViewHolder holder; 
            // Holder pattern: view lookups run once per new row and are cached in its tag for
            // recycled rows.
            if (convertView == null) { 
                    convertView = ListUtils.getListLayout(ctx); 
                    holder = new ListViewHolder();
                    holder.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);
                    holder.listImage = (ImageView) convertView.findViewById(com.facebook.android.R.id.button);
                            
                    convertView.setTag(holder); 
            } else { 
                    holder = (ListViewHolder) convertView.getTag(); 
            }
            
            Map<String, String> map = items.get(position);
            holder.listTitle.setText(map.get(ITEM_TITLE));
            
            // A null or empty URL falls back to the shared default profile photo, so every row
            // gets an image request.
            if (map.get(ITEM_PHOTOURL) != null
					&& map.get(ITEM_PHOTOURL).length() > 0) {
        		imageLoader.displayImage(map.get(ITEM_PHOTOURL), holder.listImage, options);
			} else {
        		imageLoader.displayImage(TimedSearchableListActivity.defaultProfilePhoto, holder.listImage, options);
			}
			
			holder.listImage.setVisibility(View.VISIBLE);
			convertView.setBackgroundColor(Color.TRANSPARENT);
			
			ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);

			return convertView;
		}
	}
}
