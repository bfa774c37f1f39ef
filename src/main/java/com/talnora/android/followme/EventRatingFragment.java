package com.talnora.android.followme;

/**
 * The rating form of a session (arguments id, eventRating).
 */
public class EventRatingFragment extends TimedFragment {

	public void surveyEditedCheck() {
		throw new UnsupportedOperationException("SKELETON");
	}
}
