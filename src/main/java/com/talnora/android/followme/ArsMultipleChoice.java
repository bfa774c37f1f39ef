package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;

import com.talnora.android.followme.Template.Template;

public class ArsMultipleChoice extends ArsTemplate {

    /**
     * This field is set only inside ParseARS. Until then it is null and no URL scheme matches it
     * in shouldOverrideUrlLoading.
     */
    String multiChoiceUrlScheme;
    boolean questionsEnabled;
    private String currentQuestionId;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "ars_multchoice");
		setTimedAction("ARS Clicker View");
		setTimedId(scheduleId);

		Cursor arsSession = FMDatabase.getDatabase(this).rawQuery("SELECT sessions.title, sessions.locationDescription, questionsEnabled, audienceResponseEnabled FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.serverId = ?", new String[] {scheduleId});
        arsSession.moveToFirst();
		actionBar.setTitle(SyncEngine.localizeString(this, arsSession.getString(0)));
		// Column 2 is questionsEnabled. It decides whether ParseARS adds the ask-question block.
		questionsEnabled = arsSession.getInt(2) == 1;
		arsSession.close();
	}

	@Override
	public void gotTemplate(Template tpl) {
		this.tpl = tpl;
        // Template filling runs off the UI thread, and finishParsingTemplate is called once it is
        // done.
        new ParseARS().execute();
	}

    private class ParseARS extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            multiChoiceUrlScheme = "arsmulti";
            tpl.assign("URLA", multiChoiceUrlScheme + "://A");
            tpl.assign("LABELA", "A");
            tpl.assign("URLB", multiChoiceUrlScheme + "://B");
            tpl.assign("LABELB", "B");
            tpl.assign("URLC", multiChoiceUrlScheme + "://C");
            tpl.assign("LABELC", "C");
            tpl.assign("URLD", multiChoiceUrlScheme + "://D");
            tpl.assign("LABELD", "D");
            tpl.assign("URLE", multiChoiceUrlScheme + "://E");
            tpl.assign("LABELE", "E");
            tpl.assign("URLF", multiChoiceUrlScheme + "://F");
            tpl.assign("LABELF", "F");
            if (questionsEnabled) {
                tpl.assign("ASKQUESTIONURL", "askquestion://");
                // The ask-question block of the template is parsed only when questions are
                // enabled, so otherwise that button is left out.
                tpl.parse("main.askbutton");
            }
            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            ArsMultipleChoice.this.finishParsingTemplate();
        }
    }
	
	int i = 0;
	@Override
	public void onPollComplete(String result, String questionId, String questionText) {
		// A null id keeps the last known question, so a later answer still goes to that question.
		if (questionId != null) {
			currentQuestionId = questionId;
		}

        // The two special results are checked first. Any other result counts as connected only if
        // it equals "OK", ignoring case.
        if (result.equals("noopenquestions")) {
            setConnectivityStatus(true, false);
        } else if (result.equals("nonetconnection")) {
			setConnectivityStatus(false, false);
		} else {
			// A question counts as active only when this poll's id is non-empty, even if an older
			// id is still stored.
			setConnectivityStatus(result.equalsIgnoreCase("OK"), questionId != null && questionId.length() > 0);
		}
	}

	public void setConnectivityStatus(boolean connected, boolean questionActive) {
		if (connected) {
			if (questionActive) {
				this.setConnectivityIndicatiorGreen("Question Available");
			} else {
				this.setConnectivityIndicatiorYellow("Waiting for question");
			}
		} else {
			this.setConnectivityIndicatiorRed("Disconnected");
		}
	}

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean used = true;
		Uri uri = Uri.parse(url);
		// For arsmulti links the host carries the chosen answer. When the feature flag requires a
		// profile that is not filled out, a dialog is shown instead of submitting.
		if (uri.getScheme().equals(multiChoiceUrlScheme)) {
            if (SyncEngine.isFeatureEnabled(this, "arsProfileRequired", false) && !MyProfile.profileFilledOut(this)) {
                displayMyProfileRequiredDialog();
            } else {
			    submitResponse(uri.getHost());
            }
		} else if (uri.getScheme().equals("askquestion")) {
	    	Intent i = new Intent(this, ArsSubmitQuestion.class);
			i.putExtra("scheduleId", scheduleId);
			startActivity(i);
		} else {
			// Other schemes go to the superclass, and its result decides whether the load was
			// handled.
			used = super.shouldOverrideUrlLoading(view, url);
		}
		return used;
	}
	
	private void submitResponse(String answer) {
		// Answers are sent only once a poll has supplied a non-empty question id. Until then, taps
		// on answers do nothing.
		if (currentQuestionId != null && currentQuestionId.length() > 0) {
			Ars.submitResponse(this, currentQuestionId, answer);
		}
	}
}
