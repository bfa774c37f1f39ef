package com.talnora.android.followme;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;

/**
 * Builds a view's accessibility description from parts, joined with commas. complete() sets it;
 * parts added after that update it at once.
 */
public class ContentDescriptionManager {

	private final Context ctx;
	private final View view;
	private final ArrayList<String> parts = new ArrayList<String>();
	private boolean completed = false;

	public ContentDescriptionManager(Context ctx, View view) {
		this.ctx = ctx;
		this.view = view;
	}

	public void add(String text) {
		if (text != null && text.length() > 0) {
			parts.add(text);
		}
		if (completed) {
			complete();
		}
	}

	public void addBookmarked() {
		add(SyncEngine.localizeString(ctx, "Bookmarked"));
	}

	public void addNotBookmarked() {
		add(SyncEngine.localizeString(ctx, "Not bookmarked"));
	}

	public void clear() {
		parts.clear();
		completed = false;
		view.setContentDescription(null);
	}

	public void complete() {
		completed = true;
		view.setContentDescription(TextUtils.join(", ", parts));
	}
}
