package com.talnora.android.followme;

import android.content.Context;
import android.view.View;

/**
 * Builds a view's accessibility description from parts.
 */
public class ContentDescriptionManager {

	public ContentDescriptionManager(Context ctx, View view) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public void add(String text) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public void addBookmarked() {
		throw new UnsupportedOperationException("SKELETON");
	}

	public void addNotBookmarked() {
		throw new UnsupportedOperationException("SKELETON");
	}

	public void clear() {
		throw new UnsupportedOperationException("SKELETON");
	}

	public void complete() {
		throw new UnsupportedOperationException("SKELETON");
	}
}
