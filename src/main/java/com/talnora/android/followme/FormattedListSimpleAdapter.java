package com.talnora.android.followme;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter whose rows follow the show's list text style and size limits.
 */
public class FormattedListSimpleAdapter extends SimpleAdapter {

	public FormattedListSimpleAdapter(Context ctx, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(ctx, data, resource, from, to);
		throw new UnsupportedOperationException("SKELETON");
	}
}
