package com.talnora.android.followme;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * An ArrayAdapter whose rows follow the show's list text style and size limits.
 */
public class FormattedListArrayAdapter<T> extends ArrayAdapter<T> {

	public FormattedListArrayAdapter(Context ctx, int resource, List<T> objects) {
		super(ctx, resource, objects);
		throw new UnsupportedOperationException("SKELETON");
	}

	public FormattedListArrayAdapter(Context ctx, int resource, T[] objects) {
		super(ctx, resource, objects);
		throw new UnsupportedOperationException("SKELETON");
	}
}
