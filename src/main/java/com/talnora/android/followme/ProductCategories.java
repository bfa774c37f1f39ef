/*
 * Shows one level of a three-level category tree stored in the productCategories table. It also
 * shows an "All" row that opens Products for the path picked so far. The path is a list of names
 * passed between screens in the "categories" extra. onStart reads it, labels the header and lists
 * the distinct names one level below it. Each tap appends a name and opens either a deeper
 * ProductCategories or Products.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talnora.android.followme.npe.R;

import java.util.ArrayList;

public class ProductCategories extends TimedDualPaneActivity implements AdapterView.OnItemClickListener {

	private ArrayList<String> categories;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.exhibitor_categories);

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		actionBar.setTitle(SyncEngine.localizeString(this, "Product Categories"));
		TextView all = (TextView) findViewById(R.id.allExhibitorsButton);
		all.setText(SyncEngine.localizeString(this, "All %%Products%%"));
		ListUtils.enforceTextSizeLimits(this, all);
		TextView browse = (TextView) findViewById(R.id.list_header_title);
		browse.setText(SyncEngine.localizeString(this, "Browse by %%Category%%"));
		browse.setBackgroundDrawable(ListUtils.getListSeparatorImage(this));
		ListUtils.enforceTextSizeLimits(this, browse);
		
		
		// An empty path means the top level. The extras replace it with a copy of their path only
		// when the "categories" key is present.
		categories = new ArrayList<String>();
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("categories")) {
				// Copying the extra keeps the names that onItemClick appends out of this screen's
				// own intent, so coming back here re-runs onStart from the original path.
				categories = new ArrayList<String>(extras.getStringArrayList("categories"));
				String allCats = "";
				// Names are joined with ", ": ["Food", "Snacks"] labels the row "All Food,
				// Snacks"; a single name is used as it stands.
				if (categories.size() == 1)
					allCats = categories.get(0);
				else {
					for (int i=0; i<categories.size(); ++i) {
						allCats += categories.get(i);
						if (i < categories.size() - 1)
							allCats += ", ";
					}
				}
				all.setText(SyncEngine.localizeString(this, "All") + " " +allCats );
				
			}
		}
		
		// The shown column is the next level down: a path of ["Food"] lists level2 names.
		setListAdapter(new FormattedListCursorAdapter(this, 
				R.layout.generic_list_row, 
				getCategoriesCursor(this, categories), 
				new String[] {"level" + ((categories.size() + 1))}, 
				new int[] {R.id.list_complex_title}));
		
		getListView().setOnItemClickListener(this);
	}

	
	public void allExhibitorsClicked(View v) {
		Intent i = new Intent(this, Products.class);
		// The path is sent only when non-empty; without the extra, Products lists every product.
		if (categories.size() > 0) {
			i.putExtra("categories", categories);
		}
		startActivity(i);
	}

	public static Cursor getCategoriesCursor(
			Context ctx, ArrayList<String> categories) {
		// Adds one equality test per picked name, requires the next level to be non-null and
		// groups by it so each name appears once. Example: ["Food"] gives "SELECT rowId as _id,
		// level2 FROM productCategories WHERE level1 = ? AND level2 IS NOT NULL GROUP BY level2"
		// with args ["Food"]. An empty path gives "... WHERE level1 IS NOT NULL GROUP BY level1".
		// Only the first two names are tested.
		int level = categories.size() + 1;
		StringBuilder query = new StringBuilder("SELECT rowId as _id, level" + 
		  level + " FROM productCategories WHERE level1 ");
		ArrayList<String> args = new ArrayList<String>();
		if (categories.size() > 0) {
			query.append("= ? AND level2 ");
			args.add(categories.get(0));
		}
		if (categories.size() > 1) {
			query.append("= ? AND level3 ");
			args.add(categories.get(1));
		}
		query.append("IS NOT NULL GROUP BY level" + level);
		return FMDatabase.getDatabase(ctx).
			rawQuery(query.toString(), args.toArray(new String[args.size()]));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long rowId) {
		// rowId is the tapped row's _id, a rowId picked by getCategoriesCursor's grouping, so this
		// reads that row's name at the shown level.
		String query = "SELECT level" + (categories.size() + 1) + " FROM " +
				"productCategories WHERE rowId = ? AND level" + (categories.size() + 1) + " IS NOT NULL";
		Cursor categoryName = FMDatabase.getDatabase(this).rawQuery(query, 
				new String[] {Long.toString(rowId)});
		categoryName.moveToFirst();
		// The screen's copy of the path grows in place and is passed on. Once three names are
		// picked, next stays null, so the path always ends in Products.
		categories.add(categoryName.getString(0));
		categoryName.close();
		Cursor next = null;
		// Checks whether any row under the extended path has a name one level deeper.
		if (categories.size() == 1) {
			next = FMDatabase.getDatabase(this).rawQuery(
					"SELECT level2 FROM productCategories WHERE level1 = ? AND level2 IS NOT NULL",
					new String[] {categories.get(0)});
		} else if (categories.size() == 2) {
			next = FMDatabase.getDatabase(this).rawQuery(
					"SELECT level3 FROM productCategories WHERE level1 = ? AND level2 = ? AND level3 IS NOT NULL",
					new String[] {categories.get(0), categories.get(1)});
		}
		if (next != null && next.moveToFirst() && !next.isNull(0)) {
			Intent i = new Intent(this, ProductCategories.class);
			i.putExtra("categories", categories);
			startActivity(i);
		} else {
			Intent i = new Intent(this, Products.class);
			i.putExtra("categories", categories);
			startActivity(i);
		}
		if (next != null)
			next.close();
	}
	
	
}
