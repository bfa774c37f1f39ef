package com.talnora.android.followme;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Base of the app's screens: the support action bar, timing of the shown item for the statistics,
 * a progress dialog, ListActivity-style list calls, and a left/right pane layout for fragments.
 */
public class TimedDualPaneActivity extends ActionBarActivity {

	protected ActionBar actionBar;
	protected Bundle extras;
	protected boolean activityDestroyed = false;
	protected String leftFragmentTag;
	protected View rightFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public void initFragments() {
		throw new UnsupportedOperationException("SKELETON");
	}

	public void setTimedAction(String action) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public String getTimedAction() {
		throw new UnsupportedOperationException("SKELETON");
	}

	public void setTimedId(String id) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public void setTimedSubId(String subId) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public String getSecondaryId() {
		throw new UnsupportedOperationException("SKELETON");
	}

	public boolean isFirstLaunch() {
		throw new UnsupportedOperationException("SKELETON");
	}

	public void firstLaunchComplete() {
		throw new UnsupportedOperationException("SKELETON");
	}

	protected void showProgressDialog() {
		throw new UnsupportedOperationException("SKELETON");
	}

	public void showProgressDialog(DialogInterface.OnCancelListener cancelListener) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public void dismissProgressDialog() {
		throw new UnsupportedOperationException("SKELETON");
	}

	public ListView getListView() {
		throw new UnsupportedOperationException("SKELETON");
	}

	public void setListAdapter(ListAdapter adapter) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		throw new UnsupportedOperationException("SKELETON");
	}

	protected void setEmptyText(String text) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public void setActionBarTitleOnUiThread(String title) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public Drawable getActionBarDrawable(int resId) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public void disableSplashScreen() {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void speakText(String text) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
