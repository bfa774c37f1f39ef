/*
 * Lists conference abstracts (rows of the papers table) grouped into sections. The list can be
 * narrowed by optional type, category and subcategory extras, by search text and by
 * favorite/visited toggles. Every rebuild goes through setupAbstracts, which replaces any running
 * InitializeListTask with a new one. In the background that task builds the query in
 * getAbstractsCursor, drops abstracts under a full embargo, sorts and groups the rest into a
 * SeparatedListAdapter, and then installs it on the UI thread. preInitialization runs before a
 * first build completes, because it fills the navigation fields and drawables that the query and
 * adapters read.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.npe.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AbstractsList extends TimedSearchableListActivity implements AdapterView.OnItemClickListener, DialogInterface.OnCancelListener {
	private final static String CAPTION_CONTEXT = "Abstracts";
	
	// Navigation params
	private String type = null;
	private String category = null;
	private String subcategory = null;
	
	/**
	 * Action bar toggles; flipping one only takes effect through the rebuild that
	 * onOptionsItemSelected starts, when getAbstractsCursor reads them.
	 */
	boolean filterFavorites = false;
	boolean filterVisited = false;
	
    /**
     * Keys of the row maps from createItem; onItemClick reads the literal "serverId", so it must
     * stay equal to ITEM_SERVERID.
     */
    public static final String ITEM_TITLE = "title";
    public static final String ITEM_SERVERID = "serverId";
    
    // These only get loaded once per instance
    private Drawable favoriteSelected;
	private Drawable favoriteNotSelected;
    
    /**
     * The single list-building task this screen owns; it is replaced on every rebuild, because an
     * AsyncTask can execute only once.
     */
    private InitializeListTask initListTask;
	
	/**
	 * Chooses the entry screen. With a "type" parameter it opens AbstractCategories if any paper
	 * of that type has a category, otherwise this list, and ignores the two flags below. Without
	 * one, types and categories open AbstractsLauncher, types only opens AbstractTypes, categories
	 * only opens AbstractCategories, and neither opens the flat list.
	 */
	public static Intent handleAbstractsAction(Context ctx, HashMap<String, String> parameters) {
		boolean types;
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM papers WHERE paperType IS NOT NULL AND length(paperType) > 0", null);
		// Each flag is true only when more than one paper row has a non-empty value, so a single
		// typed paper leaves types false.
		if (c.getCount() > 1) {
			types = true;
		} else {
			types = false;
		}
		c.close();
		
		boolean cats;
		c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM papers WHERE category IS NOT NULL AND length(category) > 0", null);
		if (c.getCount() > 1) {
			cats = true;
		} else {
			cats = false;
		}
		c.close();
		
		Intent i;
		if (parameters.containsKey("type")) {
			if (FMDatabase.queryHasResults(ctx, "SELECT rowid FROM papers WHERE category IS NOT NULL AND length(category) > 0 AND paperType = ? LIMIT 1", new String[] { parameters.get("type") })) {
				i = new Intent(ctx, AbstractCategories.class).putExtra("type", parameters.get("type"));
			} else {
				i = new Intent(ctx, AbstractsList.class).putExtra("type", parameters.get("type"));
			}
		} else if (types && cats) {
			i = new Intent(ctx, AbstractsLauncher.class);
		} else if (types) {
			i = new Intent(ctx, AbstractTypes.class);
		} else if (cats) {
			i = new Intent(ctx, AbstractCategories.class);
		} else {
			i = new Intent(ctx, AbstractsList.class);
		}
		return i;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	setTimedAction(CAPTION_CONTEXT);
        setupAbstracts();
	}
	
	@Override
	public void onCancel(DialogInterface dialogInterface) {
		cancelListInitialization();
	}
	
	/**
	 * Reads the extras and sets the UI text. For a type extra of "poster" the title is localized
	 * under the key "posters", with "posters" as the fallback.
	 */
	private void preInitialization() {
		Bundle extras = getIntent().getExtras();
		String title = null;
		TextView empty = (TextView) findViewById(android.R.id.empty);
		empty.setText(SyncEngine.localizeString(this, "emptyAbstracts", "There are no abstracts", "Abstracts"));
		
		if (extras != null && extras.containsKey("type")) {
			title = SyncEngine.localizeString(this, extras.getString("type") + "s", extras.getString("type") + "s", "Abstracts");
			
		}
		// Covers both a missing type extra and a localization lookup that returned null.
		if (title == null) title = SyncEngine.localizeString(this, "Abstracts", "Abstracts", "Abstracts");
		actionBar.setTitle(title);
		setSearchBoxHint(title);
		
		// Any extra that is absent leaves its field null, and getAbstractsCursor then adds no
		// condition for that column.
		if (extras != null) {
			type = extras.getString("type");
			category = extras.getString("category");
			subcategory = extras.getString("subcategory");
		}
		
		favoriteSelected = getResources().getDrawable(R.drawable.favorite_selected);
		favoriteNotSelected = getResources().getDrawable(R.drawable.favorite);
	}
	
	private void setupAbstracts() {
		// isFirstLaunch stays true until onPostExecute calls firstLaunchComplete, so
		// preInitialization can run more than once if a rebuild starts before the first list
		// appears.
		if (isFirstLaunch()) {
			preInitialization();
		}
		
		if (initListTask == null) {
			initListTask = new InitializeListTask();
		} else {
			// Cancelling means the old task's onPostExecute does not run, so a list built from
			// stale filters never replaces the newer one.
			initListTask.cancel(true);
			initListTask = new InitializeListTask();
		}
		
		// Removes any dialog left by a cancelled task before onPreExecute of the new task shows
		// its own.
		dismissProgressDialog();
		initListTask.execute();
	}
	
	/**
	 * Rebuilds the whole list; getAbstractsCursor picks up the current filter text and toggles on
	 * each call.
	 */
	public void filterList() {
		setupAbstracts();
	}
	
    public Map<String, String> createItem(String serverId, String title) {
        Map<String, String> item = new HashMap<String, String>();
        item.put(ITEM_TITLE, title);
        item.put(ITEM_SERVERID, serverId);
        return item;
    }
    
    /**
     * Runs on the task's background thread. It consumes and closes the cursor, then returns one
     * adapter section per group.
     */
    private SeparatedListAdapter setupListAdapter(Cursor abstracts) {
    	SeparatedListAdapter adapter = new SeparatedListAdapter(this);
    	
        List<String> sections = new ArrayList<String>();
        HashMap<String, List<Map<String, String>>> listsBySection = new HashMap<String, List<Map<String, String>>>();
        
        ArrayList<SortableAbstract> sortedAbstractsList = new ArrayList<SortableAbstract>();
        
        while (abstracts.moveToNext()) {
        	SortableAbstract a = new SortableAbstract(AbstractsList.this);
            a.rowid = abstracts.getString(abstracts.getColumnIndex("_id"));
            a.name = abstracts.getString(abstracts.getColumnIndex("name"));
            a.serverId = abstracts.getString(abstracts.getColumnIndex("serverId"));
            a.sortText = abstracts.getString(abstracts.getColumnIndex("sortText"));
            a.embargoType = abstracts.getString(abstracts.getColumnIndex("embargoType"));
            if (!abstracts.isNull(abstracts.getColumnIndex("embargoDate"))) {
	            try {
	            	// embargoDate is stored in seconds; for example 1700000000 becomes
	            	// 1700000000000 ms. If reading it fails, the date stays null and the abstract
	            	// counts as not embargoed.
	            	a.embargoDate = new Date(abstracts.getLong(abstracts.getColumnIndex("embargoDate"))*1000);
	            } catch (Exception e) {
	            	e.printStackTrace();
	            }
            }
            
            // Only an "all" embargo hides a row here; abstracts with only a body embargo stay in
            // the list.
            if (!isAbstractEmbargoed(a.embargoDate, a.embargoType)){
            	sortedAbstractsList.add(a);
            }
        }
        abstracts.close();
        
        // Re-sorts with HumanComparer on sortText, so this order, not the SQL ORDER BY, decides
        // row order.
        Collections.sort(sortedAbstractsList);
        for (SortableAbstract a : sortedAbstractsList) {
            String section = a.getSection();
            
            List<Map<String, String>> sectionItems;
            // Sections are recorded in the order they are first met in the sorted list; that order
            // becomes the section order of the adapter.
            if (!listsBySection.containsKey(section)) {
                sectionItems = new ArrayList<Map<String, String>>();
                listsBySection.put(section, sectionItems);

                sections.add(section);
            } else {
                sectionItems = listsBySection.get(section);
            }
            
            sectionItems.add(createItem(a.serverId, a.name));
        }
        

        for (int i = 0; i < sections.size(); i++) {
            String section = sections.get(i);
            // Each section gets its own AbstractAdapter, and all of them share the two drawables
            // loaded in preInitialization.
            adapter.addSection(section, new AbstractAdapter(this, listsBySection.get(section), favoriteSelected, favoriteNotSelected));
        }
        
        return adapter;
    }
    
    private class SortableAbstract extends SortableListData {

		String serverId;
		String rowid;
		Date embargoDate;
		String embargoType;
		
		public SortableAbstract(Context ctx) {
			super(ctx);
		}
		
		/**
		 * Ordering uses sortText only; name plays no part.
		 */
		public int compareTo(SortableListData b) {
	    	return HumanComparer.compareStringTo(this.sortText, b.sortText);
	    }
	    
    }
    
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The cast holds because createItem builds HashMap rows. The query turns the row's
		// serverId into the papers rowid that AbstractDetail expects under "id".
		final HashMap<String, String> item = (HashMap<String, String>)parent.getAdapter().getItem(position);
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT rowid FROM papers WHERE serverId = ?", 
				new String[] { item.get("serverId") });
		c.moveToFirst();
		
		Intent i = new Intent(this, AbstractDetail.class);
		i.putExtra("id", c.getLong(0));
		c.close();
		startActivity(i);
		parent.clearFocus();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ListView lv = getListView();
		int selection = lv.getFirstVisiblePosition();
		// Redraws the visible rows without requerying, then restores the first visible position so
		// the scroll place is kept.
		lv.invalidateViews();
		lv.setSelection(selection);
	}
	
	/**
	 * Determine whether this screen is allowed to display.
	 * @param ctx The context attempting to show this screen.
	 * @return true if allowed, false if locked.
	 */
	public static boolean areAbstractsUnlocked(Context ctx) {
		return !SyncEngine.isFeatureLocked(ctx, "abstracts", false);
	}
    
    public static void showUnlockDialog(Context ctx) {
    	// Delegates the unlock flow for the "abstracts" feature to SyncEngine.
    	SyncEngine.handleUnlock(ctx, "abstracts", null);
    }
    
    /**
     * Builds the filtered query. Positional args must follow placeholder order: type, category,
     * subcategory, then the search patterns. For example, type "poster" with search "heart" and
     * both search options on gives args [poster, %heart%, %heart%, %heart%, %heart%]. The
     * favorite/visited id list is written into the SQL text and adds no args.
     */
    private Cursor getAbstractsCursor(Context ctx, String type, String category, String subcategory) {
        String constraint = getFilterText();
        StringBuilder query = new StringBuilder();
        StringBuilder favorites = new StringBuilder();
        List<String> args = new ArrayList<String>();
        
        // Both search options default to on when the feature setting is absent.
        boolean searchAuthor = SyncEngine.isFeatureEnabled(this, "abstractsSearchAuthor", true);
        boolean searchBody = SyncEngine.isFeatureEnabled(this, "abstractsSearchBody", true);
        
        // DISTINCT is needed because the author joins return one row per author of a paper.
        query.append("SELECT DISTINCT papers.rowid as _id, papers.name, papers.serverId, papers.sortText, embargoDate, embargoType FROM papers ");
        if (searchAuthor) {
        	query.append("LEFT OUTER JOIN paperAuthors ON papers.rowid = paperAuthors.paperId ");
			query.append("LEFT OUTER JOIN speakers ON speakers.rowid = paperAuthors.speakerId ");	
        }
        // Opening the WHERE clause here lets every later fragment start with AND.
        query.append("WHERE length(papers.name) > 0 ");
        
       // With both toggles on, this keeps favorites that are also visited. Like the branches
       // below, it skips rows whose deleted flag is set.
       if(filterVisited && filterFavorites){
       	Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT userAbstractTags.serverId FROM userAbstractTags " +
       			"INNER JOIN userAbstractVisits ON userAbstractVisits.serverId = userAbstractTags.serverId " +
       			"WHERE (userAbstractTags.deleted IS NULL OR userAbstractTags.deleted = 0) AND (userAbstractVisits.deleted IS NULL OR userAbstractVisits.deleted = 0)", null);
       	// If no ids come back this becomes "IN()", which SQLite accepts and which matches no
       	// paper.
       	favorites.append("AND papers.serverId IN(");
       	boolean first = true;
		while (c.moveToNext()) {
			if (first) {
				first = false;
			} else {
				favorites.append(',');
			}
			favorites.append('\'');
			favorites.append(c.getString(0));
			favorites.append('\'');
		}
		favorites.append(")");
		c.close();
       }else if (!filterVisited && filterFavorites){
       		// Favorites only: tags that are not deleted.
       		Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT serverId FROM userAbstractTags WHERE deleted IS NULL or deleted = 0", null);  
       		
       		favorites.append("AND papers.serverId IN(");
       		boolean first = true;
    		while (c.moveToNext()) {
    			if (first) {
    				first = false;
    			} else {
    				favorites.append(',');
    			}
    			favorites.append('\'');
    			favorites.append(c.getString(0));
    			favorites.append('\'');
    		}
    		favorites.append(")");
    		c.close();
       }else if(filterVisited){
    		// Visited only: visits that are not deleted.
    		Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT serverId FROM userAbstractVisits WHERE deleted IS NULL or deleted = 0", null);  
    		
    		favorites.append("AND papers.serverId IN(");
    		boolean first = true;
    		while (c.moveToNext()) {
    			if (first) {
    				first = false;
    			} else {
    				favorites.append(',');
    			}
    			favorites.append('\'');
    			favorites.append(c.getString(0));
    			favorites.append('\'');
    		}
    		favorites.append(")");
    		c.close();
       	
       }
        query.append(favorites.toString());
        
		if (type != null) {
			query.append("AND paperType = ? ");
			args.add(type);
		}
		
		if (category != null) {
			query.append("AND category = ? ");
			args.add(category);
		}
		
		if (subcategory != null) {
			query.append("AND subcategory = ? ");
			args.add(subcategory);
		}
		
	    // The search text becomes a substring match, for example "heart" becomes "%heart%".
	    if (constraint != null && constraint.length() > 0) {
	    	String pattern = "%" + constraint + "%";
	    	query.append(" AND (papers.name LIKE ? ");
	    	args.add(pattern);
	    	if (searchBody) {
	    		query.append(" OR papers.body LIKE ? ");
	        	args.add(pattern);
	    	}
	    	if (searchAuthor) {
	    		query.append(" OR papers.authors LIKE ? ");
	    		args.add(pattern);
	    		// speakers.name exists in the query only when the author joins were added, so the
	    		// same flag guards both.
	    		query.append(" OR speakers.name LIKE ? ");
	    		args.add(pattern);
	    	}
	    	query.append(") ");
	    }
        query.append("ORDER BY coalesce(upper(papers.sortText),upper(papers.name))");
        return FMDatabase.getDatabase(ctx).rawQuery(query.toString(), args.toArray(new String[args.size()]));
    }

    /**
     * True only when embargoType equals "all" (any case), a date is set and the current time is
     * before it. For example, "ALL" with a date in the future gives true, and "body" always gives
     * false.
     */
    public static boolean isAbstractEmbargoed(Date embargoDate, String embargoType) {
        if (embargoDate != null && embargoType != null && !embargoType.equalsIgnoreCase("body")) {
            if (embargoType.equalsIgnoreCase("all")) {
                Date now = new Date();
                if (now.getTime() < embargoDate.getTime()) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Mirror of isAbstractEmbargoed: true only for a "body" embargo whose date is still in the
     * future.
     */
    public static boolean isAbstractBodyEmbargoed(Date embargoDate, String embargoType) {
        if (embargoDate != null  && embargoType != null && !embargoType.equalsIgnoreCase("all")) {
            if (embargoType.equalsIgnoreCase("body")) {
                Date now = new Date();
                if (now.getTime() < embargoDate.getTime()) {
                return true;
            }
            }
        }

        return false;
    }
	
 @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// This method runs again after every supportInvalidateOptionsMenu, so clearing first stops
    	// the items from being added twice.
    	menu.clear();
    	
        MenuItem favoriteToggle = menu.add("Favorite");
        if(filterFavorites){
        	favoriteToggle.setIcon(Utils.getActionBarFavoriteSelectedDrawable(this));
        }else{
        	favoriteToggle.setIcon(Utils.getActionBarFavoriteUnSelectedDrawable(this));
        }
        MenuItemCompat.setShowAsAction(favoriteToggle, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        // The visited toggle is only offered for posters
        if (extras != null && extras.getString("type") != null && extras.getString("type").equals("poster")) {

        MenuItem visitedToggle = menu.add("Visited");
        if(filterVisited){
        	visitedToggle.setIcon(Utils.getActionBarVisitedSelectedDrawable(this));
        }else{
        	visitedToggle.setIcon(Utils.getActionBarVisitedUnSelectedDrawable(this));
        }
        MenuItemCompat.setShowAsAction(visitedToggle, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		}
        return true;
	}
    
	 @Override
	    public boolean onOptionsItemSelected(final MenuItem item) {
		 boolean handled = true;
		 // Items are matched by title, so these strings must stay the same as the ones added in
		 // onPrepareOptionsMenu.
		 if (item.getTitle().equals("Favorite")) {
			filterFavorites = !filterFavorites;
			setupAbstracts();
			// Invalidating the menu makes onPrepareOptionsMenu swap the icon to the new toggle
			// state.
			supportInvalidateOptionsMenu();
		 } else if (item.getTitle().equals("Visited")) {
			filterVisited = !filterVisited;
            setupAbstracts();		
            supportInvalidateOptionsMenu();
	     } else {
	    	 handled = super.onOptionsItemSelected(item);
	     }
		 return handled;
	 }
    
	private class InitializeListTask extends AsyncTask<Void, Void, ListAdapter> {
		@Override
		public void onPreExecute() {
			showProgressDialog(AbstractsList.this);
		}
		
        @Override
        protected ListAdapter doInBackground(Void... voids) {
        	// Both the query and the adapter are built off the UI thread.
        	return setupListAdapter(getAbstractsCursor(AbstractsList.this, type, category, subcategory));
        }
        
        @Override
        public void onPostExecute(ListAdapter adapter) {
	        setListAdapter(adapter);
	        setOnItemClickListener(AbstractsList.this);
	        dismissProgressDialog();
	        // Marks the first build as done, so later rebuilds skip preInitialization and
	        // cancelling no longer closes the screen.
	        firstLaunchComplete();
        }
	}
	
	/**
	 * Stops any running build; if no list has been shown yet, the screen finishes instead of
	 * staying empty.
	 */
	private void cancelListInitialization() {
		dismissProgressDialog();
		if (initListTask != null) {
			initListTask.cancel(true);
		}
		if (isFirstLaunch()) finish();
	}
	
}
