/*
 * Loads the surveys named in the arguments from the show server, builds one scrolling form from
 * their questions, and stores the submitted answers locally before posting them. LoadSurveys fills
 * surveys off the main thread. showSurveys then builds the views and fills answerViews in the same
 * order, so index s in both lists is the same survey, which submit relies on. The radio and text
 * listeners set edited, which surveyEditedCheck reads to decide whether to ask before closing.
 * sendAnswers is static and synchronized, so the form's thread and the sync post pending rows one
 * caller at a time.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A survey form (arguments surveys, otherId, or type "lead" with leadId).
 *
 * The surveys' questions come from the show server (GET /<abbr>/android/surveys/<id>): a rating
 * (1 to 5), a choice or a text each. Submitted answers are kept in userSurveyAnswers, one row a
 * survey, and sent on the next sync (sendAnswers), at once when the server can be reached.
 */
public class SurveyFragment extends TimedFragment implements RadioGroup.OnCheckedChangeListener, TextWatcher {

	/**
	 * Passed to every localizeString call here, so a caption comes from the show's Surveys group
	 * before its defaults.
	 */
	private static final String CAPTION_CONTEXT = "Surveys";
	private LinearLayout form;
	/**
	 * Holds only the surveys that loaded; a survey that failed is absent, so positions here need
	 * not match the order of the ids.
	 */
	private final ArrayList<JSONObject> surveys = new ArrayList<JSONObject>();
	/** Each survey's answer views, by question id: a RadioGroup or an EditText. */
	private final ArrayList<HashMap<String, View>> answerViews = new ArrayList<HashMap<String, View>>();
	/**
	 * Never reset once set, so any change, even one undone later, makes Back ask before
	 * discarding.
	 */
	private boolean edited;

	/**
	 * The ids of the surveys to show.
	 */
	ArrayList<String> surveyIds() {
		// The fragment must be given this list: onCreateView turns it into an array without a null
		// check.
		return getArguments().getStringArrayList("surveys");
	}

	/**
	 * What the answers are about (a schedule or exhibitor serverId).
	 */
	String otherId() {
		return getArguments().getString("otherId");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = getActivity();
		activity.setTitle(SyncEngine.localizeString(activity, "Survey", "Survey", CAPTION_CONTEXT));
		ScrollView scroll = new ScrollView(activity);
		form = new LinearLayout(activity);
		form.setOrientation(LinearLayout.VERTICAL);
		form.setPadding(16, 16, 16, 16);
		scroll.addView(form);
		parentView = scroll;
		// The form stays empty until the load ends; showSurveys then adds every view to form.
		new LoadSurveys().execute(surveyIds().toArray(new String[0]));
		return scroll;
	}

	private class LoadSurveys extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... ids) {
			// Surveys are fetched one after another; an exception only skips that id, so surveys
			// may end up shorter than the ids.
			for (String id : ids) {
				try {
					surveys.add(new JSONObject(SyncEngine.http(SyncEngine.showUrl(activity, SyncEngine.abbreviation(activity), "surveys/" + Uri.encode(id)), null)));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// When the fragment was detached during the load, no views are built.
			if (isAdded()) {
				showSurveys();
			}
		}
	}

	private void showSurveys() {
		if (surveys.isEmpty()) {
			text(SyncEngine.localizeString(activity, "surveyUnavailable", "The survey could not be loaded. Please try again later.", CAPTION_CONTEXT), 16);
			return;
		}
		for (JSONObject survey : surveys) {
			text(survey.optString("title"), 20);
			HashMap<String, View> views = new HashMap<String, View>();
			JSONArray questions = survey.optJSONArray("questions");
			// Questions are shown in server order; a missing questions array gives a survey with a
			// title only.
			for (int q = 0; questions != null && q < questions.length(); q++) {
				JSONObject question = questions.optJSONObject(q);
				text(question.optString("text") + (question.optBoolean("required") ? " *" : ""), 16);
				View answer;
				if ("text".equals(question.optString("type"))) {
					EditText edit = new EditText(activity);
					edit.addTextChangedListener(this);
					answer = edit;
				} else {
					RadioGroup group = new RadioGroup(activity);
					JSONArray choices = question.optJSONArray("choices");
					// A question without choices is a rating: five buttons labelled 1 to 5 in a
					// row. With choices, the group gets one stacked button per choice.
					boolean rating = choices == null;
					group.setOrientation(rating ? RadioGroup.HORIZONTAL : RadioGroup.VERTICAL);
					for (int i = 0; i < (rating ? 5 : choices.length()); i++) {
						RadioButton button = new RadioButton(activity);
						// The stored answer is this button text, so a rating of four is kept as
						// the string "4".
						button.setText(rating ? Integer.toString(i + 1) : choices.optString(i));
						group.addView(button);
					}
					group.setOnCheckedChangeListener(this);
					answer = group;
				}
				form.addView(answer);
				// Keyed by question id; two questions sharing an id keep only the last view, and
				// submit then reads that view for both.
				views.put(question.optString("id"), answer);
			}
			answerViews.add(views);
		}
		Button submit = new Button(activity);
		submit.setText(SyncEngine.localizeString(activity, "Submit", "Submit", CAPTION_CONTEXT));
		submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submit();
			}
		});
		form.addView(submit);
	}

	private void text(String text, int size) {
		TextView view = new TextView(activity);
		view.setText(text);
		view.setTextSize(size);
		form.addView(view);
	}

	/**
	 * Keeps the answers unless a required question is unanswered, sends them and closes the form.
	 */
	private void submit() {
		ArrayList<JSONObject> allAnswers = new ArrayList<JSONObject>();
		// A first pass checks every survey and returns at the first unanswered required question,
		// before any row is inserted, so nothing partial is stored.
		for (int s = 0; s < surveys.size(); s++) {
			JSONObject answers = new JSONObject();
			JSONArray questions = surveys.get(s).optJSONArray("questions");
			for (int q = 0; questions != null && q < questions.length(); q++) {
				JSONObject question = questions.optJSONObject(q);
				View view = answerViews.get(s).get(question.optString("id"));
				String answer;
				if (view instanceof EditText) {
					answer = ((EditText) view).getText().toString().trim();
				} else {
					// With nothing checked the id is -1, which finds no view and gives an empty
					// answer.
					View checked = view.findViewById(((RadioGroup) view).getCheckedRadioButtonId());
					answer = checked == null ? "" : ((RadioButton) checked).getText().toString();
				}
				// Blank or whitespace-only answers count as unanswered; optional ones are simply
				// left out of the answers object.
				if (answer.length() > 0) {
					try {
						answers.put(question.optString("id"), answer);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (question.optBoolean("required")) {
					Toast.makeText(activity, SyncEngine.localizeString(activity, "Please answer:", "Please answer:", CAPTION_CONTEXT)
							+ " " + question.optString("text"), Toast.LENGTH_LONG).show();
					return;
				}
			}
			allAnswers.add(answers);
		}
		Bundle args = getArguments();
		// One row per survey; sendAnswers later picks up the rows whose uploaded is 0.
		for (int s = 0; s < surveys.size(); s++) {
			ContentValues values = new ContentValues();
			values.put("surveyId", surveys.get(s).optString("id"));
			values.put("otherId", otherId());
			values.put("type", args.getString("type"));
			if (args.containsKey("leadId")) values.put("leadId", args.getLong("leadId"));
			values.put("answers", allAnswers.get(s).toString());
			// Stored in seconds, not milliseconds.
			values.put("date", System.currentTimeMillis() / 1000);
			UserDatabase.getDatabase(activity).insert("userSurveyAnswers", null, values);
		}
		// The application context is passed so the posting thread does not hold the activity,
		// which finishes right below.
		final Context app = activity.getApplicationContext();
		new Thread() {
			public void run() {
				sendAnswers(app);
			}
		}.start();
		Toast.makeText(activity, SyncEngine.localizeString(activity, "surveyThanks", "Thank you for your answers.", CAPTION_CONTEXT), Toast.LENGTH_SHORT).show();
		activity.finish();
	}

	/**
	 * Posts the answers not sent yet (off the main thread); one the server did not take stays for
	 * the next sync.
	 */
	public static synchronized void sendAnswers(Context ctx) {
		// rowid is selected so that each row can be marked uploaded on its own.
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid, surveyId, otherId, type, leadId, answers FROM userSurveyAnswers WHERE uploaded = 0", null);
		while (c.moveToNext()) {
			try {
				JSONObject body = new JSONObject();
				body.put("other_id", c.getString(2));
				body.put("type", c.getString(3));
				if (!c.isNull(4)) body.put("lead_id", c.getLong(4));
				body.put("answers", new JSONObject(c.getString(5)));
				// A 404 makes post return null, which leaves the row for a later try; other
				// failures throw and are caught for this row alone, so the loop goes on.
				if (SyncEngine.post(ctx, "surveys/" + Uri.encode(c.getString(1)), body) != null) {
					ContentValues values = new ContentValues();
					values.put("uploaded", 1);
					UserDatabase.getDatabase(ctx).update("userSurveyAnswers", values, "rowid = ?", new String[] { c.getString(0) });
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		c.close();
	}

	/**
	 * Back: unsent changes are kept or dropped as the user says; the form then closes.
	 */
	public void surveyEditedCheck() {
		// With no changes the form closes without asking. Otherwise Discard closes it, and Cancel
		// only dismisses the dialog and keeps the form.
		if (!edited) {
			activity.finish();
			return;
		}
		new AlertDialog.Builder(activity)
				.setMessage(SyncEngine.localizeString(activity, "discardSurvey", "Discard your answers?", CAPTION_CONTEXT))
				.setPositiveButton(SyncEngine.localizeString(activity, "Discard", "Discard", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				})
				.setNegativeButton(SyncEngine.localizeString(activity, "Cancel", "Cancel", CAPTION_CONTEXT), null)
				.show();
	}

	/**
	 * Any check in any group counts as an edit.
	 */
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		edited = true;
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Any text change, including clearing a field, counts as an edit.
	 */
	public void afterTextChanged(Editable s) {
		edited = true;
	}
}
