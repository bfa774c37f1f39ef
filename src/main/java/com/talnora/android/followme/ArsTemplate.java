package com.talnora.android.followme;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

/**
 * Base of the audience response screens: the session (extra scheduleId) and, while the screen is
 * shown, polling of its open question (the connectivity indicator and the profile dialog are
 * TimedDualPaneActivity's).
 */
public class ArsTemplate extends FMTemplateTheme {

	private static final long POLL_INTERVAL = 10000;

	protected String scheduleId;

	private final Handler pollHandler = new Handler();
	private boolean polling = false;
	private PollTask pollTask;

	private final Runnable poller = new Runnable() {
		public void run() {
			if (polling && pollTask == null) {
				pollTask = new PollTask();
				pollTask.execute();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState, String tplName) {
		scheduleId = getIntent().getStringExtra("scheduleId");
		super.onCreate(savedInstanceState, tplName);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The last known state shows at once; the first poll follows.
		String[] last = Ars.lastPoll(scheduleId);
		if (last != null) {
			onPollComplete(last[0], last[1], last[2]);
		}
		polling = true;
		pollHandler.post(poller);
	}

	@Override
	protected void onPause() {
		polling = false;
		pollHandler.removeCallbacks(poller);
		super.onPause();
	}

	/**
	 * The answer of a poll: result "OK" (questionId is the open question), "noopenquestions" or
	 * "nonetconnection". Subclasses show it.
	 */
	public void onPollComplete(String result, String questionId, String questionText) {
	}

	private class PollTask extends AsyncTask<Void, Void, String[]> {
		@Override
		protected String[] doInBackground(Void... voids) {
			return Ars.poll(ArsTemplate.this, scheduleId);
		}

		@Override
		protected void onPostExecute(String[] answer) {
			pollTask = null;
			if (!polling) {
				return;
			}
			onPollComplete(answer[0], answer[1], answer[2]);
			pollHandler.postDelayed(poller, POLL_INTERVAL);
		}
	}
}
