/*
 * Lists exhibitors from the show database, optionally limited to one category, one place and a
 * search text, grouped into name sections. setupList starts an InitializeListTask that reads the
 * filter text on the main thread, then in the background runs the query from getExhibitorsCursor
 * and turns the rows into a sorted, sectioned adapter; the same pass rebuilds rowIdMap, which
 * onItemClick uses to turn a tapped position into an exhibitor rowid. categoryId and language are
 * read only on the first launch. getPageTitle, placeServerId and onItemClick are the points
 * ExhibitorSearchList changes, setting placeServerId before this onCreate runs.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.npe.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The exhibitors of one category (extra categoryId, a categories rowid) or all of them, in
 * sections by name and filtered by the search text. A row shows the booths and opens
 * ExhibitorDetail.
 */
public class Exhibitors extends TimedSearchableListActivity implements AdapterView.OnItemClickListener, DialogInterface.OnCancelListener {
	/**
	 * Translation context for the captions here, also used as the timed action name.
	 */
	static final String CAPTION_CONTEXT = "Exhibitors";

	/** Maps a list position, header rows counted, to an exhibitor rowid. */
	HashMap<Integer, Long> rowIdMap;
	/**
	 * -1 means all exhibitors; any value from 0 up limits the list to that category.
	 */
	long categoryId = -1;
	/** When set, only exhibitors with a booth on the place of this serverId are listed. */
	String placeServerId;
	/**
	 * Read once in preInitialization and used for the title and the exhibitor names.
	 */
	String language;
	/**
	 * Kept so a newer search or a cancel can stop the load still running.
	 */
	private InitializeListTask initListTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction(CAPTION_CONTEXT);
		setupList();
	}

	@Override
	public void filterList() {
		hideKeyboard();
		setupList();
	}

	protected String getPageTitle() {
		String title = SyncEngine.localizeString(this, "Exhibitors", "Exhibitors", CAPTION_CONTEXT);
		if (categoryId >= 0) {
			Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT name FROM categories WHERE rowid = ?", new String[] { Long.toString(categoryId) });
			// Without a categories row the plain Exhibitors title stays.
			if (c.moveToFirst())
				title = Utils.getCategoryTranslation(this, "name", c.getString(0), language, Long.toString(categoryId));
			c.close();
		}
		return title;
	}

	private void preInitialization() {
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("categoryId"))
			categoryId = extras.getLong("categoryId");
		// Read before getPageTitle because the category title is translated into it.
		language = ShellUtils.getSharedPreferences(this, "Prefs", 0).getString("language", null);
		String pageTitle = getPageTitle();
		setEmptyText(pageTitle);
		setSearchBoxHint(pageTitle);
		actionBar.setTitle(pageTitle);
	}

	private void setupList() {
		if (isFirstLaunch())
			preInitialization();
		// Cancelling the older load means it never reaches onPostExecute, so stale results cannot
		// replace newer ones.
		if (initListTask != null)
			initListTask.cancel(true);
		initListTask = new InitializeListTask();
		// onPreExecute shows a new progress dialog, so any open one is closed first.
		dismissProgressDialog();
		initListTask.execute();
	}

	public void onCancel(DialogInterface dialogInterface) {
		dismissProgressDialog();
		if (initListTask != null)
			initListTask.cancel(true);
		// On the first launch nothing has been shown yet, so cancelling leaves the screen.
		if (isFirstLaunch())
			finish();
	}

	/**
	 * Columns: rowid, name, the booth numbers joined by ", ".
	 */
	private Cursor getExhibitorsCursor(String constraint) {
		// group_concat runs over an ordered subquery so the booth numbers come out sorted; it
		// yields NULL for an exhibitor with no booths, and nameless exhibitors are left out.
		StringBuilder query = new StringBuilder("SELECT e.rowid, e.name, (SELECT group_concat(number, ', ') FROM (SELECT b.number FROM boothExhibitors be "
				+ "INNER JOIN booths b ON b.rowid = be.boothId WHERE be.exhibitorId = e.rowid ORDER BY b.number COLLATE NOCASE)) FROM exhibitors e WHERE length(e.name) > 0");
		ArrayList<String> args = new ArrayList<String>();
		if (categoryId >= 0) {
			query.append(" AND e.rowid IN (SELECT exhibitorId FROM exhibitorCategories WHERE categoryId = ?)");
			args.add(Long.toString(categoryId));
		}
		if (placeServerId != null) {
			query.append(" AND e.rowid IN (SELECT be.exhibitorId FROM boothExhibitors be INNER JOIN booths b ON b.rowid = be.boothId "
					+ "INNER JOIN places p ON p.rowid = b.placeId WHERE p.serverId = ?)");
			args.add(placeServerId);
		}
		if (constraint != null && constraint.length() > 0) {
			query.append(" AND (e.name LIKE ? OR e.description LIKE ?)");
			// The text is added twice, once for each LIKE placeholder, and matches anywhere in the
			// name or description.
			args.add("%" + constraint + "%");
			args.add("%" + constraint + "%");
		}
		return FMDatabase.getDatabase(this).rawQuery(query.toString(), args.toArray(new String[args.size()]));
	}

	private SeparatedListAdapter setupListAdapter(Cursor c) {
		ArrayList<Exhibitor> exhibitors = new ArrayList<Exhibitor>();
		String booth = SyncEngine.localizeString(this, "Booth", "Booth", CAPTION_CONTEXT);
		while (c.moveToNext()) {
			Exhibitor e = new Exhibitor(this);
			e.rowid = c.getLong(0);
			e.name = Utils.getExhibitorTranslation(this, "name", c.getString(1), language, Long.toString(e.rowid));
			e.sortText = e.name;
			// A NULL booth list leaves booths null, which hides the caption in getView.
			e.booths = c.isNull(2) ? null : booth + " " + c.getString(2);
			exhibitors.add(e);
		}
		c.close();
		// Sorting must come before grouping, as a section is closed as soon as the next item's
		// section differs.
		Collections.sort(exhibitors);

		SeparatedListAdapter adapter = new SeparatedListAdapter(this);
		List<Exhibitor> section = new LinkedList<Exhibitor>();
		// Position 0 is the first section's header.
		int mapPosition = 1;
		rowIdMap = new HashMap<Integer, Long>();
		resetPreviousSection();
		for (Exhibitor e : exhibitors) {
			currentSection = e.getSection();
			if (isListItemInNewSection()) {
				adapter.addSection(getSectionTitle(), new ExhibitorListAdapter(this, section));
				section = new LinkedList<Exhibitor>();
				// The new section's header takes one position. Example: with A1, A2 and B1 the
				// items map to 1, 2 and 4, position 3 being B's header.
				mapPosition++;
			}
			previousSection = currentSection;
			section.add(e);
			rowIdMap.put(mapPosition++, e.rowid);
		}
		// Adds the last open section; skipped for no exhibitors so no empty section appears.
		if (!exhibitors.isEmpty())
			adapter.addSection(getSectionTitle(), new ExhibitorListAdapter(this, section));
		return adapter;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(this, ExhibitorDetail.class);
		i.putExtra("id", rowIdMap.get(position));
		startActivity(i);
		parent.clearFocus();
	}

	/**
	 * The filter text is taken in onPreExecute, on the main thread, and the database and
	 * translation work runs in doInBackground.
	 */
	private class InitializeListTask extends AsyncTask<Void, Void, ListAdapter> {
		private String constraint;

		@Override
		public void onPreExecute() {
			showProgressDialog(Exhibitors.this);
			constraint = getFilterText();
		}

		@Override
		protected ListAdapter doInBackground(Void... voids) {
			return setupListAdapter(getExhibitorsCursor(constraint));
		}

		@Override
		public void onPostExecute(ListAdapter adapter) {
			dismissProgressDialog();
			setListAdapter(adapter);
			setOnItemClickListener(Exhibitors.this);
			// Marks the first list as shown, so later filters skip preInitialization and a cancel
			// no longer finishes the screen.
			firstLaunchComplete();
		}
	}

	/**
	 * Holds the rowid for the tap and the booth caption; name and sortText come from
	 * SortableListData.
	 */
	private static class Exhibitor extends SortableListData {
		long rowid;
		String booths;

		public Exhibitor(Context ctx) {
			super(ctx);
		}
	}

	private static class ExhibitorListAdapter extends BaseAdapter {
		Context ctx;
		List<Exhibitor> items;

		public ExhibitorListAdapter(Context ctx, List<Exhibitor> items) {
			this.ctx = ctx;
			this.items = items;
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int i) {
			return items.get(i);
		}

		public long getItemId(int i) {
			return items.get(i).rowid;
		}

		public View getView(int position, View view, ViewGroup parent) {
			ListViewHolder holder;
			// Recycled rows reuse their holder instead of looking the views up again.
			if (view == null) {
				view = ListUtils.getListLayout(ctx);
				holder = new ListViewHolder();
				holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView) view.findViewById(R.id.list_complex_caption);
				view.setTag(holder);
			} else {
				holder = (ListViewHolder) view.getTag();
			}
			Exhibitor e = items.get(position);
			holder.listTitle.setText(e.name);
			holder.listCaption.setText(e.booths);
			// Caption visibility and the centring rule are set on every call because a recycled
			// row keeps the state of the exhibitor it last showed.
			holder.listCaption.setVisibility(e.booths == null ? View.GONE : View.VISIBLE);
			// With a caption the two lines stack instead of the title being centred.
			((RelativeLayout.LayoutParams) holder.listTitle.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, e.booths == null ? RelativeLayout.TRUE : 0);
			return view;
		}
	}
}
