package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * A cursor adapter of rows whose ids are rowids.
 */
public class AlphaSimpleCursorAdapter extends SimpleCursorAdapter {

	public AlphaSimpleCursorAdapter(Context ctx, int layout, Cursor c, String[] from, int[] to) {
		super(ctx, layout, c, from, to);
	}
}
