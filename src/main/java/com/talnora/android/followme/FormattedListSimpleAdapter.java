package com.talnora.android.followme;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter whose rows are made by ListUtils.getListLayout: the list text style and size
 * limits (the layout must be a generic_list_row-like RelativeLayout).
 */
public class FormattedListSimpleAdapter extends SimpleAdapter {

	private final Context ctx;
	private final int resource;

	public FormattedListSimpleAdapter(Context ctx, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(ctx, data, resource, from, to);
		this.ctx = ctx;
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = ListUtils.getListLayout(ctx, resource);
		}
		return super.getView(position, convertView, parent);
	}
}
