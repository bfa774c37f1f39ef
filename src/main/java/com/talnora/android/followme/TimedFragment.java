package com.talnora.android.followme;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the app's fragments: the hosting activity and the inflated view.
 */
public class TimedFragment extends Fragment {

	protected Activity activity;
	protected View parentView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	/**
	 * Inflates layoutRes into parentView; subclasses call it from their onCreateView.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutRes) {
		activity = getActivity();
		parentView = inflater.inflate(layoutRes, container, false);
		return parentView;
	}

	/**
	 * The hosting screen's secondary id, passed on to the links opened from this fragment.
	 */
	public String getSecondaryId() {
		return activity instanceof TimedDualPaneActivity ? ((TimedDualPaneActivity) activity).getSecondaryId() : null;
	}
}
