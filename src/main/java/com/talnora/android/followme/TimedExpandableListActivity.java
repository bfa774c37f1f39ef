package com.talnora.android.followme;

import android.view.View;
import android.widget.ExpandableListView;

/**
 * A screen with an expandable list (ExpandableListActivity-style): the layout's android:id/list,
 * or, when the layout has none, an ExpandableListView made the whole content.
 */
public class TimedExpandableListActivity extends TimedDualPaneActivity {

	public ExpandableListView getExpandableListView() {
		View list = findViewById(android.R.id.list);
		if (!(list instanceof ExpandableListView)) {
			list = new ExpandableListView(this);
			list.setId(android.R.id.list);
			setContentView(list);
		}
		return (ExpandableListView) list;
	}
}
