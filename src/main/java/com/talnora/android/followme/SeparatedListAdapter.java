/*
 * Joins several adapters into one list, with a title row before each section. No flattened layout
 * is stored: getItem, getItemViewType, isEnabled and getView each walk the sections through
 * sectionAt. Each section adapter's current count is therefore used every time, at a cost linear
 * in the number of sections. View type 0 is the header, followed by one consecutive block of types
 * per section.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A list of sections, each a header row followed by the rows of its own adapter. Positions count
 * the header rows; getItem gives the header's title or the section adapter's item, getItemId the
 * position. Headers are not clickable and have their own view type.
 */
public class SeparatedListAdapter extends BaseAdapter {

	private static final int TYPE_HEADER = 0;

	private final Context ctx;
	private final ArrayList<String> headers = new ArrayList<String>();
	/**
	 * Parallel to headers: index s holds the adapter whose rows follow headers.get(s).
	 */
	private final ArrayList<Adapter> sections = new ArrayList<Adapter>();

	public SeparatedListAdapter(Context ctx) {
		this.ctx = ctx;
	}

	public void addSection(String header, Adapter adapter) {
		headers.add(header);
		sections.add(adapter);
	}

	@Override
	public int getCount() {
		int count = 0;
		for (Adapter adapter : sections) {
			// The +1 counts the section's header row, which is present even when its adapter is
			// empty.
			count += adapter.getCount() + 1;
		}
		return count;
	}

	/**
	 * The section holding position; position is turned into the row within it (-1 for its header).
	 */
	private int sectionAt(int[] position) {
		// Example with sections of 2 and 3 rows: position 4 is not below 3 (header plus 2), so it
		// drops to 1 and section 1 is tried. 1 is below 4, so it becomes 0, the first row of
		// section 1. Position 0 becomes -1, the header of section 0.
		for (int s = 0; s < sections.size(); s++) {
			int size = sections.get(s).getCount() + 1;
			if (position[0] < size) {
				position[0]--;
				return s;
			}
			position[0] -= size;
		}
		throw new IndexOutOfBoundsException("no row at this position");
	}

	@Override
	public Object getItem(int position) {
		// A one-element array lets sectionAt return the section index and hand back the row
		// through the same argument.
		int[] row = { position };
		int s = sectionAt(row);
		return row[0] < 0 ? headers.get(s) : sections.get(s).getItem(row[0]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Starts at 1 for the header type; the total must cover every value getItemViewType can
		// return.
		int count = 1;
		for (Adapter adapter : sections) {
			count += adapter.getViewTypeCount();
		}
		return count;
	}

	@Override
	public int getItemViewType(int position) {
		int[] row = { position };
		int s = sectionAt(row);
		if (row[0] < 0) {
			return TYPE_HEADER;
		}
		int type = sections.get(s).getItemViewType(row[0]);
		// IGNORE_ITEM_VIEW_TYPE is passed through unshifted, so the list still treats that row as
		// not recyclable.
		if (type == IGNORE_ITEM_VIEW_TYPE) {
			return type;
		}
		// Shifts by the header type and by all types of the earlier sections. With sections having
		// 2 and 1 types, section 1's type 0 becomes 1 + 2 + 0 = 3.
		int offset = 1;
		for (int i = 0; i < s; i++) {
			offset += sections.get(i).getViewTypeCount();
		}
		return offset + type;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		int[] row = { position };
		Adapter adapter = sections.get(sectionAt(row));
		if (row[0] < 0) {
			return false;
		}
		// A plain Adapter has no isEnabled, so its rows count as enabled.
		return !(adapter instanceof ListAdapter) || ((ListAdapter) adapter).isEnabled(row[0]);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] row = { position };
		int s = sectionAt(row);
		if (row[0] >= 0) {
			return sections.get(s).getView(row[0], convertView, parent);
		}
		ListViewHolder.ListHeaderViewHolder holder;
		// Only a view tagged with a header holder is reused here; any other view is replaced by a
		// new separator view.
		if (convertView != null && convertView.getTag() instanceof ListViewHolder.ListHeaderViewHolder) {
			holder = (ListViewHolder.ListHeaderViewHolder) convertView.getTag();
		} else {
			convertView = ListUtils.getListSeparator(ctx);
			holder = new ListViewHolder.ListHeaderViewHolder();
			holder.headerView = (TextView) convertView;
			Drawable background = ListUtils.getListSeparatorImage(ctx);
			if (background != null) {
				convertView.setBackgroundDrawable(background);
			}
			ListUtils.enforceTextSizeLimits(ctx, holder.headerView);
			convertView.setTag(holder);
		}
		holder.headerView.setText(headers.get(s));
		return convertView;
	}
}
