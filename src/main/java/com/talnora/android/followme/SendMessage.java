/*
 * Builds a form in code (recipient line, subject, multi-line message, Send button) and, on Send,
 * posts the two texts with the recipient's serverId as a JSON body from a background task. The
 * recipient line shows the friend's first and last name from the local friends table.
 * onPostExecute closes the progress dialog, sets the result from the task's outcome and finishes.
 * Each Send therefore ends the activity, whether or not the message went through.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;


/**
 * Writes a message to a friend (extra "id": the friend's serverId, optional "subject") and posts
 * it to the server. As FriendDetail and MessageDetail read it, the result is 1 when the message
 * was sent and RESULT_OK when sending failed; backing out leaves RESULT_CANCELED.
 */
public class SendMessage extends TimedDualPaneActivity implements View.OnClickListener {

	private static final String CAPTION_CONTEXT = "Friends";
	/**
	 * Differs from RESULT_OK (-1) and RESULT_CANCELED (0), so a caller can tell a sent message
	 * from a failed one and from backing out.
	 */
	public static final int RESULT_SENT = 1;

	private String to;
	private EditText subject;
	private EditText message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Send Message");
		to = getIntent().getStringExtra("id");
		setTimedId(to);
		actionBar.setTitle(SyncEngine.localizeString(this, "Message", "Message", CAPTION_CONTEXT));

		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		form.setPadding(16, 16, 16, 16);
		TextView toView = new TextView(this);
		Cursor friend = UserDatabase.getDatabase(this).rawQuery("SELECT firstName, lastName FROM friends WHERE serverId = ?", new String[] { String.valueOf(to) });
		// moveToFirst is false when no friend has this serverId, and the raw id is shown after
		// "To: " instead of a name.
		toView.setText(SyncEngine.localizeString(this, "To", "To", CAPTION_CONTEXT) + ": " + (friend.moveToFirst() ? friend.getString(0) + " " + friend.getString(1) : to));
		friend.close();
		form.addView(toView);
		subject = new EditText(this);
		subject.setHint(SyncEngine.localizeString(this, "Subject", "Subject", CAPTION_CONTEXT));
		subject.setText(getIntent().getStringExtra("subject"));
		form.addView(subject);
		message = new EditText(this);
		message.setHint(SyncEngine.localizeString(this, "Message", "Message", CAPTION_CONTEXT));
		message.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		message.setMinLines(4);
		form.addView(message);
		Button send = new Button(this);
		send.setText(SyncEngine.localizeString(this, "Send", "Send", CAPTION_CONTEXT));
		send.setOnClickListener(this);
		form.addView(send);
		setContentView(form);
	}

	@Override
	public void onClick(View v) {
		// Each click starts a new task; the texts are read here on the UI thread and arrive as
		// params[0] (subject) and params[1] (message).
		new SendTask().execute(subject.getText().toString(), message.getText().toString());
	}

	private class SendTask extends AsyncTask<String, Void, Boolean> {
		private ProgressDialog pd;

		protected void onPreExecute() {
			pd = ProgressDialog.show(SendMessage.this, SyncEngine.localizeString(SendMessage.this, "Sending...", "Sending...", CAPTION_CONTEXT), "");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				JSONObject body = new JSONObject();
				body.put("to", to);
				body.put("subject", params[0]);
				body.put("message", params[1]);
				// post answers null for a 404 and throws for any other failure.
				return SyncEngine.post(SendMessage.this, "messages", body) != null;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		protected void onPostExecute(Boolean sent) {
			pd.dismiss();
			// A failed send also finishes the activity, with RESULT_OK rather than RESULT_SENT, so
			// the caller reports the failure.
			setResult(sent ? RESULT_SENT : RESULT_OK);
			finish();
		}
	}
}
