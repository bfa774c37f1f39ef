/*
 * Lists the map places and sends the user to the right map screen. Static helpers look up a place
 * by rowid or serverId and build an intent for GraphicMap when its type is "static", otherwise for
 * TileMap. On first launch the activity reads the language and GPS settings into static fields. It
 * then loads place names in a background task and highlights the place that matches the current
 * location. When location updates are enabled, they are restarted after the list loads and on
 * resume, and restarted with a true flag on pause. The options menu offers a filter only when
 * there is more than one exhibit map.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.DataTypes.Place;
import com.talnora.android.followme.npe.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Places extends TimedDualPaneActivity implements AdapterView.OnItemClickListener {
	
	/**
	 * These static values are shared with the static adapter and set in preInitialization, which
	 * runs only on first launch, so later instances reuse them.
	 */
	private static String language;
	private static boolean placesHaveGps;
	private static int currentPlaceColor;	
	
	private InitializeListTask initListTask;
	private boolean locationUpdates = false;
	
	private static final String CAPTION_CONTEXT = "Maps";
	
	/**
	 * When the table holds exactly one row with a non-empty serverId, this opens that place's map
	 * directly. With zero or several rows (for example 3), it returns the list screen. With one
	 * row but an empty serverId, it returns null.
	 */
	public static Intent handlePlacesAction(Context ctx, HashMap<String, String> parameters) {
		Intent i = null;
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid, serverId, type FROM places", null);
		if(c.getCount() == 1) {
			c.moveToFirst();
			if(c.getString(1) != null && c.getString(1).length() > 0 && ctx != null) {
				UserDatabase.logAction(ctx,"Places");
				i = handleMapAction(ctx, c.getString(1), null);
			}
		} else {
			i = new Intent(ctx, Places.class);
		}
		c.close();
		return i;
	}
	
	public static Intent handlePlacesAction(Context ctx, long rowid) {
		// The rowid must exist in places, because the cursor is read without checking the result
		// of moveToFirst.
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT type FROM Places WHERE rowId=?", new String[] { Long.toString(rowid) });
		c.moveToFirst();
		Intent i;
		if("static".equals(c.getString(0))) {
			i = new Intent(ctx, GraphicMap.class);
		} else {
			i = new Intent(ctx, TileMap.class);
		}
		i.putExtra("id", rowid);
		c.close();
		return i;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Places");
		setContentView(R.layout.places_list);
		setupList();
	}
	
	/**
	 * Any running load is cancelled before a new one starts, so only the latest task installs an
	 * adapter.
	 */
	private void setupList(){

		if(isFirstLaunch()) {
			preInitialization();
		}
		
		if(initListTask == null) {
			initListTask = new InitializeListTask();
		} else {
			initListTask.cancel(true);
			initListTask = new InitializeListTask();
		}
		initListTask.execute();
	}
	
	private void preInitialization(){
		actionBar.setTitle(SyncEngine.localizeString(this, CAPTION_CONTEXT, "Maps", CAPTION_CONTEXT));

		SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE);
		language = prefs.getString("language", null);
		// GPS counts as available if any place uses gps location technology or the location
		// provider is supplied by a server.
		placesHaveGps = FMDatabase.queryHasResults(this, "SELECT rowid FROM places WHERE locationTechnology = 'gps' LIMIT 1", null)
				|| MapsLocationProvider.getInstance(this).isLocationServerProvided();
		
		// Updates are also enabled by the locationServerProvided feature, which defaults to false.
		locationUpdates = placesHaveGps || SyncEngine.isFeatureEnabled(this, "locationServerProvided", false);
		// This opaque blue colours the title of the place the user is in.
		currentPlaceColor = Color.argb(255,0,0,179);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The id is the adapter's getItemId, which is the place rowid, so it matches the rowid
		// column directly.
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT type FROM Places WHERE rowid=?", new String[] { Long.toString(id) });
		c.moveToFirst();
		Intent i;
		if("static".equals(c.getString(0))) {
			i = new Intent(this, GraphicMap.class);
		} else {
			i = new Intent(this, TileMap.class);
		}
		c.close();
		i.putExtra("id", id);

		startActivity(i);
		parent.clearFocus();
	}
	
	/**
	 * Only tile maps receive the booth id. "showYouAreHere" is added only when the caller is not
	 * an EventDetail or ExhibitorDetail context.
	 */
	public static Intent handleMapAction(Context ctx, String id, String boothServerId) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT type, rowid FROM Places WHERE serverId=?", new String[] { id });
		c.moveToFirst();
		Intent i;
		if("static".equals(c.getString(0))) {
			i = new Intent(ctx, GraphicMap.class);
		} else {
			i = new Intent(ctx, TileMap.class);
			if(boothServerId != null) {
				i.putExtra("initialBoothServerId", boothServerId);
				if(!(ctx instanceof EventDetail) && !(ctx instanceof ExhibitorDetail)) {
					i.putExtra("showYouAreHere", true);
				}
			}
		}
		// The rowid is read from column 1 so the map screen receives the local id, not the
		// serverId.
		i.putExtra("id", c.getLong(1));
		c.close();
		return i;
	}

	private class InitializeListTask extends AsyncTask<Void, Void, ListAdapter> {

		@Override
		protected ListAdapter doInBackground(Void... params) {
			// The rowid is aliased as _id. Rows are sorted case-insensitively by sortText, falling
			// back to name when sortText is null.
			Cursor placesCursor = 
					FMDatabase.getDatabase(Places.this)
					.query("places", new String[]{"rowid as _id", "name"}, 
							null, null, null, null, "UPPER(coalesce(sortText, name))");			
			
			List<Place> placesList = new ArrayList<Place>();
			while(placesCursor.moveToNext()) {
				Place place = new Place();
				place.id = placesCursor.getLong(0);
				// The translation uses the language cached in preInitialization and is keyed by
				// the rowid string from column 0.
				place.name = Utils.getPlaceTranslation(Places.this, "name", placesCursor.getString(1), language, placesCursor.getString(0));
				placesList.add(place);
			}
			
			return new PlacesListAdapter(Places.this, placesList);
		}
		
		@Override
		public void onPostExecute(ListAdapter adapter) {
			// onPostExecute runs on the UI thread, so the adapter and click listener can be
			// attached here.
			setListAdapter(adapter);
			getListView().setOnItemClickListener(Places.this);
			if(locationUpdates) {
				MapsLocationProvider mapLocationProvider = MapsLocationProvider.getInstance(Places.this);
				// Stopping before starting restarts any updates already running instead of
				// layering a second request.
				mapLocationProvider.stopUpdatingLocation();
				mapLocationProvider.startUpdatingLocation(false);
			}
			// This marks first launch as complete once the list is shown, so later calls to
			// setupList skip preInitialization.
			firstLaunchComplete();
		}
	}

	private static class PlacesListAdapter extends BaseAdapter {

		List<Place> places;
		Context ctx;
		MapLocation currentLocation;
		
		public PlacesListAdapter(Context ctx, List<Place> places) {
			this.ctx = ctx;
			this.places = places;
			// The location is captured once, when the adapter is built. It stays null when no
			// place has GPS, which turns off highlighting.
			if(placesHaveGps) {
				currentLocation = MapsLocationProvider.getInstance(ctx).getCurrentLocation();
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView;
			ListViewHolder holder;
			// A new row is inflated only when there is no view to recycle. Its child views are
			// cached in the tag so recycled rows skip findViewById.
			if(convertView == null) {
				rowView = LayoutInflater.from(ctx).inflate(R.layout.generic_list_row, null);
				holder = new ListViewHolder();
				holder.listTitle = (TextView)rowView.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView)rowView.findViewById(R.id.list_complex_caption);
				holder.listImage = (ImageView)rowView.findViewById(R.id.button2);
				holder.listImage2 = (ImageView)rowView.findViewById(R.id.button);
				rowView.setTag(holder);
			} else {
				rowView = convertView;
				holder = (ListViewHolder)rowView.getTag();
			}
			
			Place place = places.get(position);
			holder.listTitle.setText(place.name);
			
			// Highlight the place the user is currently located in
			if(currentLocation != null) {
				// The place ids are compared. The title turns blue for the current place and black
				// for every other row.
				if(currentLocation.place.id == place.id){
					holder.listTitle.setTextColor(currentPlaceColor);
				} else {
					holder.listTitle.setTextColor(Color.BLACK);
				}
			} else {
				rowView.setBackgroundColor(Color.TRANSPARENT);
			}
			ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
			return rowView;
		}
		
		@Override
		public int getCount() {
			return places.size();
		}
		
		@Override
		public Object getItem(int i) {
			return places.get(i);
		}
		
		@Override
		public long getItemId(int i) {
			return places.get(i).id;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Updates are only touched when enabled at first launch. The false flag here contrasts
		// with true in onPause.
		if(locationUpdates) {
			MapsLocationProvider mapLocationProvider = MapsLocationProvider.getInstance(this);
			mapLocationProvider.stopUpdatingLocation();
			mapLocationProvider.startUpdatingLocation(false);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(locationUpdates) {
			MapsLocationProvider mapLocationProvider = MapsLocationProvider.getInstance(this);
			mapLocationProvider.stopUpdatingLocation();	
			mapLocationProvider.startUpdatingLocation(true);
		}
	}
	
	public static int getExhibitMapsCount(Context c) {
		int count = 0;
		// This counts dynamic places whose contentType is null or "exhibits". For example, two
		// such rows return 2, which enables the filter menu.
		Cursor q = FMDatabase.getDatabase(c).rawQuery("SELECT count(rowid)" +
				" FROM places" +
				" WHERE type = ?" +
				" AND (contentType IS NULL OR contentType = ?)",
				new String[]{"dynamic", "exhibits"});
		if(q.moveToFirst()) {
			count = q.getInt(0);
		}
		
		q.close();
		return count;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		// The filter appears only when the mapFilters feature is on (default true) and more than
		// one exhibit map exists.
		if(SyncEngine.isFeatureEnabled(this, "mapFilters", true) && getExhibitMapsCount(this) > 1) {
			SharedPreferences myPrefs = ShellUtils.getSharedPreferences(this, "FM_Filters", Context.MODE_PRIVATE);
			MenuItem filter = menu.add("Filter");
			int selected = myPrefs.getInt("FMPrimaryCategory", 0);
			// A saved FMPrimaryCategory above 0 means a category is selected, so the active funnel
			// icon is shown.
			if(selected > 0) {
				filter.setIcon(Utils.getActionBarDrawable(this, R.drawable.funnel_small_active));
			} else {
				filter.setIcon(Utils.getActionBarDrawable(this, R.drawable.funnel_small));
			}
			MenuItemCompat.setShowAsAction(filter, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The item is matched by its title text, since it was added with menu.add("Filter") and no
		// id.
		if(item.getTitle().equals("Filter")) {
			Intent i = new Intent(this, FilterSelection.class);
			i.putExtra("context", "Maps");
			startActivity(i);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
