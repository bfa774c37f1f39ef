package com.talnora.android.followme;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.HashMap;

/**
 * Wraps a list adapter and puts a section header (coloured from the colour map) before each run of
 * items with the same section title.
 */
public class SimpleSectionAdapter<T> extends BaseAdapter {

	public SimpleSectionAdapter(Context ctx, BaseAdapter listAdapter, int sectionHeaderLayoutId,
			int sectionTitleTextViewId, Sectionizer<T> sectionizer, HashMap<String, String> colors) {
		throw new UnsupportedOperationException("SKELETON");
	}

	@Override
	public int getCount() {
		throw new UnsupportedOperationException("SKELETON");
	}

	@Override
	public Object getItem(int position) {
		throw new UnsupportedOperationException("SKELETON");
	}

	@Override
	public long getItemId(int position) {
		throw new UnsupportedOperationException("SKELETON");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
