/*
 * Hosts one survey screen in the left pane of the dual-pane layout, with the right pane hidden. It
 * shows an event-rating fragment when the intent has an "eventRating" extra and a general survey
 * fragment otherwise, and passes all extras on as fragment arguments. Back presses go to whichever
 * fragment is added, so that it can check for unsaved edits.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.talnora.android.followme.npe.R;

public class SurveyTemplateActivity extends TimedDualPaneActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void initFragments() {
		super.initFragments();

		Bundle extras = getIntent().getExtras();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		if(extras != null && extras.containsKey("eventRating")) {
			EventRatingFragment eventRatingFragment = new EventRatingFragment();
			eventRatingFragment.setArguments(getIntent().getExtras());
			ft.replace(R.id.leftFragment, 
					eventRatingFragment, 
					"EventRatingFragment");

		} else {
			SurveyFragment surveyFragment = new SurveyFragment();
			surveyFragment.setArguments(getIntent().getExtras());
			ft.replace(R.id.leftFragment, 
					surveyFragment, 
					"SurveyFragment");

		}
		// This tag stays "SurveyFragment" even when the event-rating fragment was added.
		leftFragmentTag = "SurveyFragment";

		ft.addToBackStack(null);
		ft.commit();

		rightFragment.setVisibility(View.GONE);		
	}	

	/**
	 * The base back handling is never called, so the activity only closes if the fragment's check
	 * closes it; with neither fragment added, Back does nothing.
	 */
	@Override
	public void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		SurveyFragment surveyFragment = (SurveyFragment) fm.findFragmentByTag("SurveyFragment");
		
		if(surveyFragment != null && surveyFragment.isAdded()) {
			surveyFragment.surveyEditedCheck();
		}else {
			EventRatingFragment eventRatingFragment = (EventRatingFragment) fm.findFragmentByTag("EventRatingFragment");
			if (eventRatingFragment != null && eventRatingFragment.isAdded()) {				
				eventRatingFragment.surveyEditedCheck();
			}
		}
	}



}
