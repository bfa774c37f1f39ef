package com.talnora.android.followme;

import java.util.ArrayList;

/**
 * The rating form of a session (arguments id, eventRating): the show's "rating" survey, answered
 * about the schedule with serverId id.
 */
public class EventRatingFragment extends SurveyFragment {

	@Override
	ArrayList<String> surveyIds() {
		ArrayList<String> ids = new ArrayList<String>();
		ids.add("rating");
		return ids;
	}

	@Override
	String otherId() {
		return getArguments().getString("id");
	}
}
