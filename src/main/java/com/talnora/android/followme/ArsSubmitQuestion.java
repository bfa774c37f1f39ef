/*
 * Shows a page for submitting a question to an ARS session in a web view, and turns the page's
 * form post into a call to Ars.submitQuestion. gotTemplate sets the form target to the submit
 * scheme, which the web view client intercepts. The client reads the question parameter and either
 * shows an empty-input toast or submits it, with this activity as the listener. Poll results turn
 * a green or red connectivity indicator on or off, and onQuestionReceived clears the text box.
 */
package com.talnora.android.followme;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import com.talnora.android.followme.Template.Template;

public class ArsSubmitQuestion extends ArsTemplate implements Ars.ArsQuestionListener {

	private String currentQuestionId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState, "ars_question");
		
		setTimedAction("ARS Question View");
		setTimedId(scheduleId);
		
        webView.setWebViewClient(new ArsSubmitQuestionWebViewClient());

        actionBar.setTitle(Ars.getArsSessionTitle(this, scheduleId));
	}
	
	@Override
	public void gotTemplate(Template template) {
		tpl = template;
		// The form posts to the custom submit scheme, so the web view client below intercepts the
		// post instead of navigating.
		tpl.assign("URLSUBMITQUESTION", "submit://");
		finishParsingTemplate();
	}
	
	@Override
	public void onPollComplete(String result, String questionId, String questionText) {
		currentQuestionId = questionText;
		// "noopenquestions" counts as connected and gets its own label. Any other result shows
		// green only when it equals "OK", ignoring case.
		if(result.equals("noopenquestions")){
			setConnectivityStatus(true, SyncEngine.localizeString(this, "Accepting Questions"));
		}else{
			setConnectivityStatus(result.equalsIgnoreCase("OK"));
		}
	}

	public void setConnectivityStatus(boolean connected, String optionalMessage) {
		if(connected) {
			setConnectivityIndicatiorGreen(optionalMessage);
		} else {
			setConnectivityIndicatiorRed(optionalMessage);
		}
	}
	
	public void setConnectivityStatus(boolean connected) {
		if(connected) {
			setConnectivityIndicatiorGreen("Online");
		} else {
			setConnectivityIndicatiorRed("Disconnected");
		}
	}
	
	private class ArsSubmitQuestionWebViewClient extends FMTemplateTheme.HTMLViewWebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri u = Uri.parse(url);
			if(u.getScheme().equals("submit")){
				String question = u.getQueryParameter("question");
				submitQuestion(question);
			}
			
			// Every URL returns true, so nothing ever loads in the web view and URLs with other
			// schemes are dropped.
			return true;
		}
	}
	
	private void submitQuestion(String question) {
		// An empty question is not sent.
		if(question.length()==0){
			Toast.makeText(this, 
						   SyncEngine.localizeString(this,"arsEmptyQuestionError","Please enter a question to ask."),
						   Toast.LENGTH_SHORT)
				 .show();
		}else{
			Ars.submitQuestion(this, scheduleId, question, this);
		}
	}

	@Override
	public void onQuestionReceived() {
		clearText();
	}
	
	private void clearText(){
		// Runs jQuery inside the loaded page to empty its text area once the question has been
		// received.
		webView.loadUrl("javascript:$('.ars-textarea').val('')");
	}
}
