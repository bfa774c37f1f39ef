package com.talnora.android.followme;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.json.JSONArray;

/**
 * Rows of tweets; each item is the row's JSONObject.
 */
public class TwitterAdapter extends BaseAdapter {

	public TwitterAdapter(Context ctx, JSONArray rows) {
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
