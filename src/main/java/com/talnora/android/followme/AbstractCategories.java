/*
 * Lists the distinct non-empty values of one papers column and routes a tap either one level
 * deeper or to AbstractsList. The column is category at the top level and subcategory once a
 * "category" extra is given; a "type" extra narrows both levels to one paper type. onCreate fixes
 * type, category and column from the extras before building the query, and filter and onItemClick
 * rely on those fields. Every screen opened from here receives the same narrowing extras.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talnora.android.followme.npe.R;

import java.util.ArrayList;

/**
 * Lists the abstract categories (of the paper type in the "type" extra, if any), or with a
 * "category" extra that category's subcategories. A category with subcategories opens them here;
 * otherwise a row opens AbstractsList narrowed to it. The button opens all abstracts of the level.
 */
public class AbstractCategories extends TimedDualPaneActivity implements AdapterView.OnItemClickListener {

	private static final String CAPTION_CONTEXT = "Abstracts";

	private String type;
	private String category;
	private String column;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Abstract Categories");
		setContentView(R.layout.abstract_categories);
		if (extras != null) {
			type = extras.getString("type");
			category = extras.getString("category");
		}
		// For example, with no category extra the rows are categories; with category "Oncology"
		// they are that category's subcategories.
		column = category == null ? "category" : "subcategory";
		actionBar.setTitle(category != null ? category : SyncEngine.localizeString(this, "Abstracts", "Abstracts", CAPTION_CONTEXT));

		TextView tv = (TextView) findViewById(R.id.allAbstractsButton);
		tv.setText(SyncEngine.localizeString(this, "All Abstracts", "All Abstracts", CAPTION_CONTEXT));
		ListUtils.enforceTextSizeLimits(this, tv);

		tv = (TextView) findViewById(R.id.list_header_title);
		tv.setText(category == null ? SyncEngine.localizeString(this, "Browse by %%Category%%", "Browse by %%Category%%", CAPTION_CONTEXT)
				: SyncEngine.localizeString(this, "Browse by Subcategory", "Browse by Subcategory", CAPTION_CONTEXT));
		tv.setBackgroundDrawable(ListUtils.getListSeparatorImage(this));
		ListUtils.enforceTextSizeLimits(this, tv);

		ArrayList<String> args = new ArrayList<String>();
		// min(rowid) gives each grouped value an _id, which the cursor adapter needs. GROUP BY
		// collapses duplicate values, and length() > 0 drops null and empty ones. filter(args)
		// runs while the first argument is built, before args.toArray reads the list.
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT min(rowid) as _id, " + column + " FROM papers WHERE length(" + column + ") > 0"
				+ filter(args) + " GROUP BY " + column + " ORDER BY " + column + " COLLATE NOCASE", args.toArray(new String[args.size()]));
		setListAdapter(new FormattedListCursorAdapter(this, R.layout.generic_list_row, c,
				new String[] { column }, new int[] { R.id.list_complex_title }));
		getListView().setOnItemClickListener(this);
	}

	/** The type and category conditions of this level, their values appended to args. */
	private String filter(ArrayList<String> args) {
		String sql = "";
		if (type != null) {
			sql += " AND paperType = ?";
			args.add(type);
		}
		if (category != null) {
			sql += " AND category = ?";
			args.add(category);
		}
		return sql;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Cursor column 1 holds the picked value; column 0 is the _id.
		String picked = ((Cursor) parent.getItemAtPosition(position)).getString(1);
		Intent i;
		// Only at the top level is the picked category checked for subcategories. LIMIT 1 is used
		// because existence is all that matters, and the args follow the placeholder order:
		// category, then type.
		if (category == null && FMDatabase.queryHasResults(this, "SELECT rowid FROM papers WHERE category = ? AND length(subcategory) > 0"
				+ (type != null ? " AND paperType = ?" : "") + " LIMIT 1", type != null ? new String[] { picked, type } : new String[] { picked })) {
			i = new Intent(this, AbstractCategories.class).putExtra("category", picked);
		} else {
			// The extra's key is the column name, so AbstractsList receives "category" or
			// "subcategory". At the subcategory level the parent category is added as well.
			i = new Intent(this, AbstractsList.class).putExtra(column, picked);
			if (category != null) {
				i.putExtra("category", category);
			}
		}
		if (type != null) {
			i.putExtra("type", type);
		}
		startActivity(i);
	}

	public void allAbstractsClicked(View v) {
		Intent i = new Intent(this, AbstractsList.class);
		if (type != null) {
			i.putExtra("type", type);
		}
		if (category != null) {
			i.putExtra("category", category);
		}
		startActivity(i);
	}
}
