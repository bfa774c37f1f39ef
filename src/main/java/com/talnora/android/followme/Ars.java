package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Audience response: the sessions open for it, their open questions, answers and questions sent
 * to the server (http://<server>/<abbr>/android/ars/...).
 */
public class Ars {

	public interface ArsQuestionListener {
		void onQuestionReceived();
	}

	// The last poll answer per schedule serverId: { result, questionId, questionText }.
	private static final HashMap<String, String[]> openQuestions = new HashMap<String, String[]>();

	/**
	 * Takes the sessions' audience response and question flags from the server into the show
	 * database, in the background; the next list of ongoing sessions shows them.
	 */
	public static void updateAvailableSessions(final Context ctx) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				try {
					JSONArray sessions = new JSONArray(request(ctx, "GET", "sessions", null)[1]);
					SQLiteDatabase db = FMDatabase.getDatabase(ctx);
					db.beginTransaction();
					try {
						db.execSQL("UPDATE sessions SET questionsEnabled = 0, audienceResponseEnabled = 0");
						for (int i = 0; i < sessions.length(); i++) {
							JSONObject s = sessions.getJSONObject(i);
							db.execSQL("UPDATE sessions SET questionsEnabled = ?, audienceResponseEnabled = ? WHERE rowid = (SELECT sessionId FROM schedules WHERE serverId = ?)",
									new Object[] { s.optBoolean("questions_enabled") ? 1 : 0, s.optBoolean("audience_response_enabled") ? 1 : 0, s.getString("schedule_id") });
						}
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
				} catch (Exception e) {
					// offline or a bad answer: the flags of the last sync stay
					e.printStackTrace();
				}
				return null;
			}
		}.execute();
	}

	/**
	 * The sessions going on now that take answers or questions, by start. Columns: 0 schedule
	 * serverId, 1 title, 2 location, 3 start (s), 4 duration (min), 5 audienceResponseEnabled,
	 * 6 questionsEnabled, 7 _id (schedule rowid, for the list adapter).
	 */
	public static Cursor getOngoingSessionsCursor(Context ctx) {
		String now = Long.toString(System.currentTimeMillis() / 1000);
		return FMDatabase.getDatabase(ctx).rawQuery("SELECT schedules.serverId, sessions.title, sessions.locationDescription, schedules.date, schedules.duration, " +
				"sessions.audienceResponseEnabled, sessions.questionsEnabled, schedules.rowid AS _id FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId " +
				"WHERE (sessions.audienceResponseEnabled = 1 OR sessions.questionsEnabled = 1) AND schedules.date <= ? AND schedules.date + schedules.duration * 60 > CAST(? AS INTEGER) " +
				"ORDER BY schedules.date", new String[] { now, now });
	}

	/**
	 * Polls the open question of each ongoing audience response session in the background, so the
	 * session's screen shows its state at once.
	 */
	public static void refreshOpenQuestions(final Context ctx) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				Cursor c = getOngoingSessionsCursor(ctx);
				while (c.moveToNext()) {
					if (c.getInt(5) == 1) {
						poll(ctx, c.getString(0));
					}
				}
				c.close();
				return null;
			}
		}.execute();
	}

	/**
	 * Asks the server for the session's open question (blocking): { result, questionId,
	 * questionText }, result "OK", "noopenquestions", "nonetconnection" or the server's error.
	 */
	static String[] poll(Context ctx, String scheduleId) {
		String[] answer;
		try {
			JSONObject o = new JSONObject(request(ctx, "GET", "poll?schedule_id=" + URLEncoder.encode(scheduleId, "UTF-8"), null)[1]);
			answer = new String[] { o.optString("result", "error"), o.optString("question_id", null), o.optString("question", null) };
		} catch (IOException e) {
			answer = new String[] { "nonetconnection", null, null };
		} catch (Exception e) {
			answer = new String[] { "error", null, null };
		}
		synchronized (openQuestions) {
			openQuestions.put(scheduleId, answer);
		}
		return answer;
	}

	/** The last poll answer for the session, or null when it was never polled. */
	static String[] lastPoll(String scheduleId) {
		synchronized (openQuestions) {
			return openQuestions.get(scheduleId);
		}
	}

	public static String getArsSessionTitle(Context ctx, String scheduleId) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT sessions.title FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.serverId = ?",
				new String[] { scheduleId });
		String title = c.moveToFirst() ? SyncEngine.localizeString(ctx, c.getString(0)) : null;
		c.close();
		return title;
	}

	/**
	 * Sends the answer (a letter) to the open question in the background and tells the user
	 * whether it was taken.
	 */
	public static void submitResponse(Context ctx, String questionId, String answer) {
		try {
			JSONObject body = new JSONObject().put("question_id", questionId).put("answer", answer);
			new SubmitTask(ctx, "response", body, null).execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the question for the session in the background; the listener hears when the server
	 * took it.
	 */
	public static void submitQuestion(Context ctx, String scheduleId, String question, ArsQuestionListener listener) {
		try {
			JSONObject body = new JSONObject().put("schedule_id", scheduleId).put("question", question);
			new SubmitTask(ctx, "question", body, listener).execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static class SubmitTask extends AsyncTask<Void, Void, String> {
		private final Context ctx;
		private final String path;
		private final JSONObject body;
		private final ArsQuestionListener listener;
		private boolean accepted = false;

		SubmitTask(Context ctx, String path, JSONObject body, ArsQuestionListener listener) {
			this.ctx = ctx;
			this.path = path;
			this.body = body;
			this.listener = listener;
		}

		@Override
		protected String doInBackground(Void... voids) {
			try {
				body.put("device_id", SyncEngine.getDeviceId(ctx)).put("install_id", SyncEngine.getInstallId(ctx));
				String[] res = request(ctx, "POST", path, body.toString());
				JSONObject o = new JSONObject(res[1]);
				accepted = res[0].equals("200") && o.optString("result").equals("OK");
				if (accepted) {
					return SyncEngine.localizeString(ctx, path.equals("question") ? "arsQuestionReceived" : "arsResponseReceived",
							path.equals("question") ? "Your question was sent." : "Your answer was received.");
				}
				return o.optString("error", SyncEngine.localizeString(ctx, "arsSubmitError", "Could not send. Please try again."));
			} catch (Exception e) {
				return SyncEngine.localizeString(ctx, "noConnectionMessage", "An internet connection is required. Please try again when you are connected.");
			}
		}

		@Override
		protected void onPostExecute(String message) {
			Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
			if (accepted && listener != null) {
				listener.onQuestionReceived();
			}
		}
	}

	/**
	 * One call to the ARS server: { HTTP status, body } (the error body for a refusal).
	 */
	private static String[] request(Context ctx, String method, String path, String json) throws IOException {
		URL url = new URL("http://" + SyncEngine.getServerUrl(ctx) + "/" + SyncEngine.abbreviation(ctx) + "/android/ars/" + path);
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		c.setConnectTimeout(30000);
		c.setReadTimeout(60000);
		c.setRequestMethod(method);
		if (json != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			OutputStream out = c.getOutputStream();
			out.write(json.getBytes("UTF-8"));
			out.close();
		}
		int code = c.getResponseCode();
		InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
		StringBuilder sb = new StringBuilder();
		if (in != null) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append('\n');
			}
			reader.close();
		}
		c.disconnect();
		return new String[] { Integer.toString(code), sb.toString() };
	}
}
