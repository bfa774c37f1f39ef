/*
 * Wraps ArrayAdapter so that every row view, in the list and in a spinner's drop-down, passes
 * through ListUtils.enforceTextSizeLimits after the base adapter has bound its text.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * An ArrayAdapter whose rows (and drop-down rows) keep within the show's list font size limits.
 */
public class FormattedListArrayAdapter<T> extends ArrayAdapter<T> {

	public FormattedListArrayAdapter(Context ctx, int resource, List<T> objects) {
		super(ctx, resource, objects);
	}

	public FormattedListArrayAdapter(Context ctx, int resource, T[] objects) {
		super(ctx, resource, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return limitTextSize(super.getView(position, convertView, parent));
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return limitTextSize(super.getDropDownView(position, convertView, parent));
	}

	/**
	 * Only rows that are themselves TextViews are limited; a row built from a ViewGroup is
	 * returned unchanged. Recycled rows pass through again, so the limits are applied again each
	 * time.
	 */
	private View limitTextSize(View row) {
		if (row instanceof TextView) {
			ListUtils.enforceTextSizeLimits(getContext(), (TextView) row);
		}
		return row;
	}
}
