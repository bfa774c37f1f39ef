package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * A SimpleCursorAdapter whose rows follow the show's list text style and size limits.
 */
public class FormattedListCursorAdapter extends SimpleCursorAdapter {

	public FormattedListCursorAdapter(Context ctx, int layout, Cursor c, String[] from, int[] to) {
		super(ctx, layout, c, from, to);
		throw new UnsupportedOperationException("SKELETON");
	}
}
