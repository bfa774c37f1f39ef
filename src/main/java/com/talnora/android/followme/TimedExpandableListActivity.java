package com.talnora.android.followme;

import android.widget.ExpandableListView;

/**
 * A screen with an expandable list (ExpandableListActivity-style).
 */
public class TimedExpandableListActivity extends TimedDualPaneActivity {

	public ExpandableListView getExpandableListView() {
		throw new UnsupportedOperationException("SKELETON");
	}
}
