package com.talnora.android.followme;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;
import java.util.Map;

/**
 * Rows of abstracts (serverId, title) with a bookmark star.
 */
public class AbstractAdapter extends BaseAdapter {

	public AbstractAdapter(Context ctx, List<Map<String, String>> items, Drawable favoriteSelected, Drawable favoriteNotSelected) {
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
