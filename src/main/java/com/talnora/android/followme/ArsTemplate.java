package com.talnora.android.followme;

import android.os.Bundle;

/**
 * Base of the audience response screens: the session (extra scheduleId), polling of its open
 * question (the connectivity indicator and the profile dialog are TimedDualPaneActivity's).
 */
public class ArsTemplate extends FMTemplateTheme {

	protected String scheduleId;

	@Override
	public void onCreate(Bundle savedInstanceState, String tplName) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public void onPollComplete(String result, String questionId, String questionText) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
