package com.talnora.android.followme;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Wraps a list adapter and puts a section header before each run of items with the same section
 * title. A header takes the colour of its section from the colour map, whose keys name the
 * sections in camel case ("installedShowsHeaderColor" colours the section "Installed Shows", as
 * localized by ShellUtils); its text turns white on a colour.
 */
public class SimpleSectionAdapter<T> extends BaseAdapter {

	private final Context ctx;
	private final BaseAdapter listAdapter;
	private final int sectionHeaderLayoutId;
	private final int sectionTitleTextViewId;
	private final Sectionizer<T> sectionizer;
	private final HashMap<String, Integer> colorsByTitle = new HashMap<String, Integer>();
	/** Section title at each header position; null at the positions of items. */
	private final ArrayList<String> titles = new ArrayList<String>();
	/** Position in the wrapped adapter at each position; -1 at headers. */
	private final ArrayList<Integer> itemPositions = new ArrayList<Integer>();

	public SimpleSectionAdapter(Context ctx, BaseAdapter listAdapter, int sectionHeaderLayoutId,
			int sectionTitleTextViewId, Sectionizer<T> sectionizer, HashMap<String, String> colors) {
		this.ctx = ctx;
		this.listAdapter = listAdapter;
		this.sectionHeaderLayoutId = sectionHeaderLayoutId;
		this.sectionTitleTextViewId = sectionTitleTextViewId;
		this.sectionizer = sectionizer;
		if (colors != null) {
			for (Map.Entry<String, String> color : colors.entrySet()) {
				try {
					String section = color.getKey().replace("HeaderColor", "").replaceAll("([A-Z])", " $1");
					section = Character.toUpperCase(section.charAt(0)) + section.substring(1);
					colorsByTitle.put(ShellUtils.localizeString(ctx, section), Color.parseColor(color.getValue()));
				} catch (RuntimeException e) {
					// not a section colour, or not a colour
				}
			}
		}
		findSections();
		listAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				findSections();
				notifyDataSetChanged();
			}
		});
	}

	@SuppressWarnings("unchecked")
	private void findSections() {
		titles.clear();
		itemPositions.clear();
		String last = null;
		for (int i = 0; i < listAdapter.getCount(); i++) {
			String title = sectionizer.getSectionTitleForItem((T) listAdapter.getItem(i));
			if (title != null && !title.equals(last)) {
				titles.add(title);
				itemPositions.add(-1);
				last = title;
			}
			titles.add(null);
			itemPositions.add(i);
		}
	}

	public boolean isSectionHeader(int position) {
		return itemPositions.get(position) < 0;
	}

	@Override
	public int getCount() {
		return itemPositions.size();
	}

	/**
	 * The wrapped adapter's item, or the section title at a header.
	 */
	@Override
	public Object getItem(int position) {
		return isSectionHeader(position) ? titles.get(position) : listAdapter.getItem(itemPositions.get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return listAdapter.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		return isSectionHeader(position) ? listAdapter.getViewTypeCount() : listAdapter.getItemViewType(itemPositions.get(position));
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isSectionHeader(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!isSectionHeader(position)) {
			return listAdapter.getView(itemPositions.get(position), convertView, parent);
		}
		View v = convertView != null ? convertView : LayoutInflater.from(ctx).inflate(sectionHeaderLayoutId, parent, false);
		TextView title = (TextView) v.findViewById(sectionTitleTextViewId);
		title.setText(titles.get(position));
		Integer color = colorsByTitle.get(titles.get(position));
		if (color != null) {
			v.setBackgroundColor(color);
			title.setTextColor(Color.WHITE);
		}
		return v;
	}
}
