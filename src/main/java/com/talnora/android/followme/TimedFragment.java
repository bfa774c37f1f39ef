package com.talnora.android.followme;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the app's fragments: the hosting activity, the inflated view, and the timing of the
 * shown item.
 */
public class TimedFragment extends Fragment {

	protected Activity activity;
	protected View parentView;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutRes) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public String getSecondaryId() {
		throw new UnsupportedOperationException("SKELETON");
	}
}
