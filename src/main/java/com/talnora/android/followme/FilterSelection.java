/*
 * Lets the user choose an exhibitor category filter, a top-level category and, if it has children,
 * a subcategory, and stores the choices in the FM_Filters preferences. onCreate fills the first
 * spinner from categories with parentId 0 that have exhibitors. It restores the saved choices and,
 * for a saved top-level category, fills the second spinner. onItemSelected writes later changes
 * back as rowids, with -1 for no filter. Position 0 of each spinner is the localized No Category
 * entry, so positions run one past cursor rows.
 */
package com.talnora.android.followme;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.talnora.android.followme.npe.R;

public class FilterSelection extends TimedDualPaneActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemSelectedListener {
	
    static final String PRIMARY_CATEGORY = "FMPrimaryCategory";
    static final String SECONDARY_CATEGORY = "FMSecondaryCategory";
    
    String[] cats;
    String[] subcats;
    String captionContext;
    
 
    String parentId;

    /**
     * Only the first onItemSelected call, from either spinner, is ignored.
     */
    boolean firstSelection = true;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTimedAction("Filters");  
        setContentView(R.layout.filter_selection);
        
        Bundle extras = getIntent().getExtras();
        captionContext = (extras != null && extras.containsKey("context")) ? extras.getString("context") : null;
        actionBar.setTitle(SyncEngine.localizeString(this, "Category Filter", "Category Filter", captionContext));

        
        SharedPreferences myPrefs = ShellUtils.getSharedPreferences(this, "FM_Filters", MODE_PRIVATE);
        
		// Saved rowids, or -1 when nothing was saved.
		int previouslySelectedRowId = -1;
		if (myPrefs.contains(PRIMARY_CATEGORY)) {
			previouslySelectedRowId = myPrefs.getInt(PRIMARY_CATEGORY, -1);
		}
		
		int previouslySelectedSubId = -1;
		if (myPrefs.contains(SECONDARY_CATEGORY)) {
			previouslySelectedSubId = myPrefs.getInt(SECONDARY_CATEGORY, -1);
		}

        Spinner s = (Spinner) findViewById(R.id.spinner1);
        final Spinner s2 = (Spinner) findViewById(R.id.spinner2);
        // Shown only when a restored top-level category has subcategories.
        s2.setVisibility(View.INVISIBLE);
        
        s2.setOnItemSelectedListener(this);

        parentId = "0";
        Cursor categories = FMDatabase.getDatabase(this).rawQuery("SELECT rowid as _id, name FROM categories WHERE parentId = ? AND exhibitorCount > 0 ORDER BY upper(name)", new String[] {parentId});

        // One extra slot for No Category; 3 rows give 4 entries, row k at index k+1.
        cats = new String[categories.getCount()+1];
		cats[0] = SyncEngine.localizeString(this, "No Category", "No Category", captionContext);
		int i = 1,
		    selectIndex = 0;
		while (categories.moveToNext()) {
			// If the saved rowid matches the second row, selectIndex becomes 2; with no match it
			// stays 0, No Category.
			if (previouslySelectedRowId == categories.getInt(0)) {
				selectIndex = i;
			}
			cats[i] = categories.getString(1);
			i++;
		}
		
		s.setAdapter(new FormattedListArrayAdapter(this, android.R.layout.simple_list_item_1, cats));
		s.setOnItemSelectedListener(this);

		s.setSelection(selectIndex);

		// Subcategories load only when the saved top-level category is still listed.
		if (selectIndex > 0) {
			int subSelectedIndex = 0;

			Cursor subCategories =  FMDatabase.getDatabase(this).rawQuery(
				"SELECT rowid as _id, name FROM categories WHERE parentId = ? AND exhibitorCount > 0 ORDER BY upper(name)", 
				new String[] {Integer.toString(previouslySelectedRowId)});
			if(subCategories.getCount() == 0) {
				s2.setVisibility(View.INVISIBLE);
			} else {
				s2.setVisibility(View.VISIBLE);

				subcats = new String[subCategories.getCount() + 1];
				subcats[0] = SyncEngine.localizeString(this, "No Category", "No Category", captionContext);
				i = 1;
				while (subCategories.moveToNext()) {
					// A saved subcategory that is gone leaves subSelectedIndex at 0.
					if (previouslySelectedSubId == subCategories.getInt(0)) {
						subSelectedIndex = i;
					}
					subcats[i] = subCategories.getString(1);
					i++;
				}
                
            	s2.setAdapter(new FormattedListArrayAdapter(this, android.R.layout.simple_list_item_1, subcats));
				s2.setOnItemSelectedListener(this);
				s2.setSelection(subSelectedIndex);
			}
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (firstSelection) {
			firstSelection = false;
			return;
		}
		
		SharedPreferences myPrefs = ShellUtils.getSharedPreferences(this, "FM_Filters", MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor= myPrefs.edit();
		Cursor subCategory;
		// Both spinners share this handler; the parent's id tells which one changed.
		int i = parent.getSelectedItemPosition();
		if (parent.getId() == R.id.spinner1) {
			final Spinner s2 = (Spinner) findViewById(R.id.spinner2);

			// No Category at the top clears both filters and hides the subcategory spinner.
			if (i == 0) {
				subcats = null;
				s2.setVisibility(View.INVISIBLE);
				prefsEditor.putInt(PRIMARY_CATEGORY, -1);
				prefsEditor.putInt(SECONDARY_CATEGORY, -1);
			} else {
					// The rowid is found by name, so with duplicate names the first row returned
					// is stored; a new top-level choice always resets the subcategory to -1.
					Cursor mainCat = FMDatabase.getDatabase(this).query("categories", 
							new String[] {"rowid"}, "name = ?", new String[] {cats[i]}, null, null, null);
					mainCat.moveToFirst();
					prefsEditor.putInt(PRIMARY_CATEGORY, (int) mainCat.getLong(0));
					prefsEditor.putInt(SECONDARY_CATEGORY, -1);

					// Unlike onCreate, this child query does not filter on exhibitorCount.
					Cursor subCategories = FMDatabase.getDatabase(this).query("categories", new String[] {"name"}, "parentId = ?", 
							new String[] {Long.toString(mainCat.getLong(0))}, null, null, "UPPER(name)");
					if (subCategories.getCount() == 0) {               
						s2.setVisibility(View.INVISIBLE);
						// Commits here because the early return skips the final commit.
						prefsEditor.commit();
						return;
					} else {					
						subcats = new String[subCategories.getCount() + 1];
						subcats[0] = SyncEngine.localizeString(this, "No Category", "No Category", captionContext);
						i = 1;
						while (subCategories.moveToNext()) {
							subcats[i] = subCategories.getString(0);
							i++;
						}
						
						// The new list starts at No Category, and the secondary filter was already
						// reset to -1 above.
						s2.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, subcats));
						s2.setVisibility(View.VISIBLE);						
					}
			}
		}	
		else {
			if (i == 0) {
				prefsEditor.putInt(SECONDARY_CATEGORY, -1);
			} else {
				// The subcategory rowid is also found by name across the whole categories table.
				subCategory = FMDatabase.getDatabase(this).query("categories", 
						new String[] {"rowid"}, "name = ?", new String[] {subcats[i]}, null, null, null);
				subCategory.moveToFirst();
				prefsEditor.putInt(SECONDARY_CATEGORY, subCategory.getInt(0));
			}

		}
		// commit writes synchronously and covers every branch except the early return above.
		prefsEditor.commit();
	}

	public void onNothingSelected(AdapterView<?> parent) {

	}

}
