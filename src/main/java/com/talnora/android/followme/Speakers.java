/*
 * Builds the searchable list of speakers, optionally limited to one speaker type, and opens a
 * speaker's detail page when a row is tapped. Each full load or filter change runs a fresh
 * background task. The task queries the speakers table, sorts the rows in memory and groups them
 * into headed sections of a SeparatedListAdapter. While grouping, it records which list position
 * belongs to which speaker row id, and the click handler uses that map. Two static fields, the
 * image loader and the photo flag, are set by the task and read by the row adapter when it draws
 * photos.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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

public class Speakers extends TimedSearchableListActivity implements AdapterView.OnItemClickListener, DialogInterface.OnCancelListener {
	public static final String ITEM_TITLE = "title";
	public static final String ITEM_ROWID = "rowid";
	public static final String ITEM_IMAGEURL = "imageUrl";
	private static final String CAPTION_CONTEXT = "Speakers";

	SQLiteDatabase db;
	/**
	 * Maps a position in the sectioned list, which counts the headings too, to the speaker's
	 * database row id; it is rebuilt on every load, and positions that hold headings have no
	 * entry.
	 */
	HashMap <Integer, Long> rowIdMap;
	/**
	 * Shared by every SpeakersListAdapter; it is created and initialised once, in the first task's
	 * onPreExecute, before any row can be drawn.
	 */
	static ImageLoader imageLoader;
	private InitializeListTask initListTask;
	/**
	 * Set on first launch when at least one speaker has a picture; while it is false, getView
	 * never touches the row image.
	 */
	public static boolean displaySpeakerPhotos = false;
	/**
	 * The type name that filters the list; null lists all speakers, and getPageTitle fills it from
	 * the intent extras.
	 */
	String speakerType;

	/**
	 * Picks the screen for a speakers action: an explicit "type" parameter opens this list
	 * filtered to that type; otherwise, if any speaker has a type, the categories screen opens
	 * first; else the unfiltered list opens.
	 */
	public static Intent handleSpeakersAction(Context ctx, HashMap<String, String> parameters) {
		Intent intent;

		if (parameters.containsKey("type")) {
			intent = new Intent(ctx, Speakers.class);
			intent.putExtra("speakerType", parameters.get("type"));
		}else if (FMDatabase.queryHasResults(ctx,
				"SELECT rowid as _id FROM speakerTypes WHERE type IS NOT NULL", null)) {
			intent = new Intent(ctx, SpeakerCategories.class);
		}else {
			intent = new Intent(ctx, Speakers.class);
		}
		return intent;
	}

	public void onCreate(Bundle savedInstanceState) {
		// Cleared before the base onCreate so that only getPageTitle, run from preInitialization,
		// sets it from this intent.
		speakerType = null;
		super.onCreate(savedInstanceState);
		setTimedAction(CAPTION_CONTEXT);
		db = FMDatabase.getDatabase(this);
		setupSpeakersList();
	}

	/**
	 * Also sets speakerType as a side effect, from the name extra or by looking up the type row
	 * id. The title is pluralised by appending "s" unless the type already ends in s: "Moderator"
	 * becomes "Moderators", "Panelists" stays as it is, and "author" maps to "Authors".
	 */
	private String getPageTitle() {
		Bundle extras = getIntent().getExtras();

		if(extras != null && extras.containsKey("speakerType")) {
			speakerType = extras.getString("speakerType");
		} else if(extras != null && extras.containsKey("speakerTypeId")) {
			Cursor c = db.rawQuery("SELECT type FROM speakerTypes WHERE rowId = ? LIMIT 1", new String[]{Long.toString(extras.getLong("speakerTypeId"))});
			if (c.moveToNext()) {
				speakerType = c.getString(0);
			}
			c.close();
		}

		String viewTitle;
		if (speakerType != null && speakerType.equals("author")) {
			viewTitle = SyncEngine.localizeString(this, "Authors", "Authors", CAPTION_CONTEXT);
		} else if(speakerType != null) {
			if(speakerType.endsWith("s")) {
				viewTitle = SyncEngine.localizeString(this, speakerType, speakerType, CAPTION_CONTEXT);
			} else {
				viewTitle = SyncEngine.localizeString(this, speakerType + "s", speakerType + "s", CAPTION_CONTEXT);
			}
		} else {
			viewTitle = SyncEngine.localizeString(this, "Speakers", "Speakers", CAPTION_CONTEXT);
		}

		return viewTitle;
	}

	/**
	 * Cancelling the progress dialog stops the load, and on a first launch it closes the screen,
	 * since no list has been shown yet.
	 */
	public void onCancel(DialogInterface dialogInterface) {
		dismissProgressDialog();
		cancelListInitialization();
		if (isFirstLaunch()) {
			finish();
		}
	}

	public void onResume() {
		super.onResume();
	}

	public void filterList() {
		hideKeyboard();
		setupSpeakersList();
	}

	/**
	 * position is the raw list position including headings, which is the key used by rowIdMap.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(this, SpeakerDetailHTML.class);
		i.putExtra("id", rowIdMap.get(position));
		startActivity(i);
		parent.clearFocus();
	}

	/**
	 * Every call starts a new task instance because an AsyncTask runs only once; any earlier load
	 * is cancelled first so its result cannot replace the newer one. The title setup runs only
	 * before the first load completes.
	 */
	private void setupSpeakersList() {
		if (isFirstLaunch()) {
			preInitialization();
		}
		if (initListTask == null){
			initListTask = new InitializeListTask();
		} else {
			initListTask.cancel(true);
			initListTask = new InitializeListTask();
		}
		dismissProgressDialog();
		initListTask.execute();
	}

	private void cancelListInitialization() {
		if (initListTask != null) {
			initListTask.cancel(true);
		}
		if (isFirstLaunch()) {
			finish();
		}
	}


	/**
	 * Four queries cover the cases of type filter or not, and search text or not. A join on
	 * speakerTypes restricts the rows to the chosen type, and rows with empty names are always
	 * excluded.
	 */
	private Cursor getSpeakersCursor(CharSequence constraint) {
		Cursor speakers;

		String orderQuery = "ORDER BY upper(sort_text)";
		// Search text is matched as a substring: "ann" becomes "%ann%" and is bound once for each
		// of name, title, company and bio.
		String likeConstraint = "%" + constraint + "%";
		if (speakerType == null) {
			if (constraint == null) {
				speakers = db.rawQuery("SELECT rowid as _id,  name as name, speakers.sort_text as sort_text, picture FROM speakers WHERE length(name) > 0 " + "ORDER BY sort_text ", null);
			} else {
				speakers = db.rawQuery(
						"SELECT rowid as _id,  name as name, speakers.sort_text as sort_text, picture FROM speakers " + 
								"WHERE (name LIKE ? " + 
								"OR title LIKE ? OR company LIKE ? "+ 
								" OR bio LIKE ?) AND length(name) > 0 " + 
								orderQuery,
								new String[] {likeConstraint, likeConstraint, likeConstraint, likeConstraint});
			}
		}else{
			if (constraint == null) {
				speakers = db.rawQuery("SELECT speakers.rowid as _id,  speakers.name as name, speakers.sort_text as sort_text, picture FROM speakers " + 
						"INNER JOIN speakerTypes ON speakerTypes.speakerID = speakers.rowid " + 
						"WHERE speakerTypes.type = ? AND length(name) > 0 " + orderQuery, 
						new String[] {speakerType});
			} else {
				speakers = db.rawQuery("SELECT speakers.rowid as _id,  speakers.name as name, speakers.sort_text as sort_text, picture FROM speakers " + 
						"INNER JOIN speakerTypes ON speakerTypes.speakerID = speakers.rowid WHERE speakerTypes.type = ? " + 
						"AND length(name) > 0 AND (name LIKE ? " + 
						"OR title LIKE ? OR company LIKE ? "+
						" OR bio LIKE ?) " + 
						orderQuery, 
						new String[] {speakerType, likeConstraint, likeConstraint, likeConstraint, likeConstraint});
			}
		}
		return speakers;
	}

	/**
	 * Runs on the background thread, consumes and closes the cursor, and rebuilds rowIdMap as it
	 * adds sections.
	 */
	private SeparatedListAdapter setupListAdapter(Cursor speakers){
		resetPreviousSection();

		ArrayList<Speaker> speakersList = new ArrayList<Speaker>();
		Speaker s;
		while (speakers.moveToNext()) {
			s = new Speaker(this);
			s.rowid = speakers.getString(speakers.getColumnIndex("_id"));
			s.name = speakers.getString(speakers.getColumnIndex("name"));
			s.sortText = speakers.getString(speakers.getColumnIndex("sort_text")).toUpperCase();
			s.picture = speakers.getString(speakers.getColumnIndex("picture"));
			speakersList.add(s);
		}
		speakers.close();
		// The in-memory sort uses the natural ordering Speaker inherits, so the SQL ORDER BY only
		// decides the input order.
		Collections.sort(speakersList);

		SeparatedListAdapter adapter = new SeparatedListAdapter(this);
		List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();

		int mapPosition = 1;  //mapPosition starts at 1 because if there is a heading, it has a position before the first item.
		rowIdMap = new HashMap<Integer, Long>();
		//add headings between sections
		if(!speakersList.isEmpty()) {
			for (Speaker speaker : speakersList) {
				currentSection = speaker.getSection();
				// On a section change, the items gathered so far are flushed as one section and a
				// new list is started, and the counter skips one position for the new heading. If
				// the third speaker starts a new section, the first two map to 1 and 2, position 3
				// is the heading and the third maps to 4.
				if (isListItemInNewSection()) {
					adapter.addSection(getSectionTitle(), new SpeakersListAdapter(this, tempList));
					tempList = new LinkedList<Map<String, String>>();
					mapPosition += 1;
				}
				previousSection = currentSection;
				tempList.add(createItem(speaker.rowid, speaker.name, speaker.picture));
				rowIdMap.put(mapPosition, Long.parseLong(speaker.rowid));
				mapPosition+= 1;
			}
			// Flushes the last group, which the loop itself never adds.
			adapter.addSection(getSectionTitle(), new SpeakersListAdapter(this, tempList));
		}

		return adapter;
	}

	public Map<String, String> createItem(String rowid, String title, String imageURL) {		
		Map<String, String> item = new HashMap<String, String>();
		item.put(ITEM_ROWID, rowid);
		item.put(ITEM_TITLE, title);
		item.put(ITEM_IMAGEURL, imageURL);
		return item;
	}

	private void preInitialization() {
		String pageTitle = getPageTitle();
		setEmptyText(pageTitle);
		setSearchBoxHint(pageTitle);
		actionBar.setTitle(pageTitle);
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread, and doInBackground runs the query and
	 * builds the adapter off it.
	 */
	private class InitializeListTask extends AsyncTask<Void, Void, ListAdapter> {
		private String constraint;

		public void onPreExecute() {
			if (imageLoader == null) {
				imageLoader = ImageLoader.getInstance();
				imageLoader.init(ImageLoaderConfiguration.createDefault(Speakers.this));				
			}
			showProgressDialog(Speakers.this);
			// The filter text is read here on the UI thread and kept for doInBackground.
			constraint = getFilterText();
		}

		protected ListAdapter doInBackground(Void...voids){

			// The photo check runs only on the first load, so later filtering keeps the earlier
			// result.
			if (isFirstLaunch()) {
				displaySpeakerPhotos = FMDatabase.queryHasResults(
						Speakers.this, 
						"SELECT rowId FROM speakers WHERE picture IS NOT NULL LIMIT 1;",
						null);
			}
			return setupListAdapter(getSpeakersCursor(constraint));

		}
		public void onPostExecute(ListAdapter adapter){
			dismissProgressDialog();
			setListAdapter(adapter);
			setOnItemClickListener(Speakers.this);
			firstLaunchComplete();
		}

	}


	private class Speaker extends SortableListData {
		String rowid;
		String picture;
		public Speaker(Context ctx) {
			super(ctx);
		}
	}

	/**
	 * Backs one section with a list of the maps made by createItem, and getItemId simply returns
	 * the position within that section.
	 */
	public static class SpeakersListAdapter extends BaseAdapter {

		Context ctx;
		List<Map<String, String>> items;
		DisplayImageOptions options;
		ContentDescriptionManager cdm;

		public SpeakersListAdapter(Context ctx, List<Map<String, String>> items) {
			this.ctx = ctx;
			this.items = items;
			options = ListUtils.getListDisplayImageOptions();
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int i) {
			return items.get(i);
		}

		public long getItemId(int i) {
			return i;
		}

		/**
		 * Reuses the row's view holder when a recycled view comes in. The accessibility
		 * description is rebuilt on every bind, because a recycled view may have shown another
		 * speaker.
		 */
		public View getView(int position, View view, ViewGroup container) {
			ListViewHolder holder;
			if (view == null) {
				view = ListUtils.getListLayout(ctx);
				holder = new ListViewHolder();
				holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
				holder.listImage = (ImageView) view.findViewById(com.facebook.android.R.id.button);
				view.setTag(holder);
			} else {
				holder = (ListViewHolder) view.getTag();
			}

			ContentDescriptionManager cdm = new ContentDescriptionManager(ctx, view);
			Map<String, String> map = items.get(position);
			cdm.add(map.get(ITEM_TITLE));
			cdm.complete();
			
			holder.listTitle.setText(map.get(ITEM_TITLE));
			if (displaySpeakerPhotos) {
				ImageView listImage = holder.listImage;
				listImage.setVisibility(View.VISIBLE);
				// A speaker without a picture URL gets the default profile photo, so that every
				// row keeps a photo slot.
				if (map.get(ITEM_IMAGEURL) == null) {
					imageLoader.displayImage(defaultProfilePhoto, holder.listImage, options);
				} else {
					imageLoader.displayImage(map.get(ITEM_IMAGEURL), listImage, options);
				}
			}

			view.setBackgroundColor(Color.TRANSPARENT);
			ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
			return view;
		}
	}
}
