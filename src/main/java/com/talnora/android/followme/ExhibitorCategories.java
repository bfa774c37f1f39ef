/*
 * Lists the exhibitor categories under one parent category, each with a translated name and
 * exhibitor count, and opens the exhibitor list filtered by the tapped category. onCreate sets
 * localized headers and calls setupList, which on first launch reads the language and parentId
 * before starting an AsyncTask. The task queries the categories in the background, wraps each row
 * in an ExhibitorCategory, and hands an adapter to the UI thread, where it is attached. A separate
 * button opens the unfiltered exhibitor list.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talnora.android.followme.npe.R;

import java.util.ArrayList;
import java.util.List;

public class ExhibitorCategories extends TimedDualPaneActivity implements AdapterView.OnItemClickListener {
	
	String language; 
	/**
	 * Stays 0 when the intent carries no parentId, so the query then lists categories whose
	 * parentid is 0.
	 */
	private long parentId = 0;
	private static final String CAPTION_CONTEXT = "Exhibitors";
	private InitializeListTask initListTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	this.setTimedAction("Exhibitor Categories");
        setContentView(R.layout.exhibitor_categories);
        getListView().setOnItemClickListener(this);
        
        TextView allExhibitors = ((TextView) findViewById( R.id.allExhibitorsButton ));
        allExhibitors.setText(SyncEngine.localizeString(this, "All %%Exhibitors%%", "All %%Exhibitors%%", CAPTION_CONTEXT));
        ListUtils.enforceTextSizeLimits(this, allExhibitors);
        
        TextView browseBy = ((TextView) findViewById( R.id.list_header_title ));
        browseBy.setText(SyncEngine.localizeString(this, "Browse by %%Category%%", "Browse by %%Category%%", CAPTION_CONTEXT));
		browseBy.setBackgroundDrawable( ListUtils.getListSeparatorImage (this) );
        ListUtils.enforceTextSizeLimits(this, browseBy);

        setupList();
	}
	
	private void setupList () {
    	
    	// The language and parentId are read only on first launch; later calls keep the values
    	// already stored in the fields.
    	if (this.isFirstLaunch())
    		preInitialization();
    	
    	// Any earlier task is cancelled before a new one starts; AsyncTask skips onPostExecute for
    	// a cancelled task, so it cannot install a stale adapter.
    	if (initListTask == null) {
    		initListTask = new InitializeListTask();
    	} else {
    		initListTask.cancel(true);
    		initListTask = new InitializeListTask();
    	}
    	
    	dismissProgressDialog();
    	initListTask.execute();
    	
    }
    
    private void preInitialization () {
    	
    	actionBar.setTitle(SyncEngine.localizeString(this, "Categories", "Categories", CAPTION_CONTEXT));
    	language = ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE).getString("language", null);
    	
    	Bundle extras = getIntent().getExtras();
    	if (extras != null && extras.containsKey("parentId")) {
    		parentId = extras.getLong("parentId");
    	}
    }

	
    public void allExhibitorsClicked (View view) {
    	Intent i = new Intent(this, Exhibitors.class);
    	startActivity(i);
    }
    
    private class InitializeListTask extends AsyncTask<Void, Void, ListAdapter> {

        @Override
        protected ListAdapter doInBackground(Void... params) {
        	// Only categories with at least one exhibitor are listed, sorted case-insensitively
        	// through upper(name).
        	Cursor cat = FMDatabase.getDatabase(ExhibitorCategories.this).rawQuery("SELECT rowid as _id, name, exhibitorCount FROM categories WHERE parentid = ? AND exhibitorCount > 0 ORDER BY upper(name)", new String[]{ Long.toString(parentId)} );  

        	List<ExhibitorCategory> catsList = new ArrayList<ExhibitorCategory>();
            while (cat.moveToNext()) {
            	ExhibitorCategory exhibitorCategory = new ExhibitorCategory();
            	exhibitorCategory.rowId = cat.getLong(0);
            	exhibitorCategory.exhibitorCount = cat.getInt(2);
            	// The translated name is followed by the count: "Imaging" with count 5 gives "Imaging (5)".
            	exhibitorCategory.name = Utils.getCategoryTranslation(ExhibitorCategories.this, "name", cat.getString(1), language, Long.toString(exhibitorCategory.rowId)) + " (" + exhibitorCategory.exhibitorCount +")";
            	catsList.add(exhibitorCategory);
            }
            cat.close();

        	// The adapter is built off the UI thread but attached only in onPostExecute, which
        	// runs on the UI thread.
        	return new ExhibitorCategoriesAdapter(ExhibitorCategories.this, catsList);

        }

        @Override
        public void onPostExecute(ListAdapter adapter) {
        	setListAdapter(adapter);
            setOnItemClickListener(ExhibitorCategories.this);
            
            firstLaunchComplete();
        }

    }
    
    private class ExhibitorCategoriesAdapter extends BaseAdapter {

    	List<ExhibitorCategory> catsList;
    	Context ctx;

    	public ExhibitorCategoriesAdapter(Context ctx, List<ExhibitorCategory> catsList) {
    		this.catsList = catsList;
    		this.ctx = ctx;
    	}

		public int getCount() {
			return catsList.size();
		}

		public Object getItem(int i) {
			return catsList.get(i);
		}

		public long getItemId(int i) {
			// The category rowid serves as the item id, which onItemClick passes on as categoryId.
			return catsList.get(i).rowId;
		}

		public View getView(int i, View view, ViewGroup parent) {
			ListViewHolder holder;

	    	if (view == null) { 
				LayoutInflater vi = LayoutInflater.from(ctx);
				view = vi.inflate(R.layout.generic_list_row, null);

				holder = new ListViewHolder();
				holder.listTitle = view.findViewById(R.id.list_complex_title);
			
				view.setTag(holder);
			} else {
				holder = (ListViewHolder) view.getTag();
			}

	    	ExhibitorCategory category = catsList.get(i);
			holder.listTitle.setText(category.name);
        
			ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
			
			return view;
		}
    }

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(this, Exhibitors.class);

		// The id comes from getItemId, so it is the category rowid used to filter the exhibitor
		// list.
		i.putExtra("categoryId", id);
		startActivity(i);
		
		parent.clearFocus();
	}

	/**
	 * Plain holder for one query row: its rowid, its display name with the count appended, and the
	 * count.
	 */
	private class ExhibitorCategory {
		String name;
		long rowId;
		int exhibitorCount;
	}
	
}
