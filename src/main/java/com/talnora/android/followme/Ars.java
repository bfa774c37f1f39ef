package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;

/**
 * Audience response: the sessions open for it, their open questions, answers and questions sent
 * to the server.
 */
public class Ars {

	public interface ArsQuestionListener {
		void onQuestionReceived();
	}

	public static void updateAvailableSessions(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static Cursor getOngoingSessionsCursor(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void refreshOpenQuestions(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static String getArsSessionTitle(Context ctx, String scheduleId) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void submitResponse(Context ctx, String questionId, String answer) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void submitQuestion(Context ctx, String scheduleId, String question, ArsQuestionListener listener) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
