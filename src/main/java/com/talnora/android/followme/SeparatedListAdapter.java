package com.talnora.android.followme;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

/**
 * A list of sections, each a header row followed by the rows of its own adapter.
 */
public class SeparatedListAdapter extends BaseAdapter {

	public SeparatedListAdapter(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public void addSection(String header, Adapter adapter) {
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
