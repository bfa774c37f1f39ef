package com.talnora.android.followme;

/**
 * A survey form (arguments surveys, otherId, or type "lead" with leadId).
 */
public class SurveyFragment extends TimedFragment {

	public void surveyEditedCheck() {
		throw new UnsupportedOperationException("SKELETON");
	}
}
