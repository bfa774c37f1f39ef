package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

/**
 * A SimpleCursorAdapter whose rows are made by ListUtils.getListLayout: the list text style and
 * size limits (the layout must be a generic_list_row-like RelativeLayout).
 */
public class FormattedListCursorAdapter extends SimpleCursorAdapter {

	private final int layout;

	public FormattedListCursorAdapter(Context ctx, int layout, Cursor c, String[] from, int[] to) {
		super(ctx, layout, c, from, to);
		this.layout = layout;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return ListUtils.getListLayout(context, layout);
	}
}
