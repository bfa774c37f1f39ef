/*
 * Collects an email and password, signs in to the show server on a background thread and, when the
 * answer names an exhibitor, saves the staff link and closes. onClick reads the fields, the task
 * calls the static login, which writes FMID for any accepted account, and onPostExecute hands the
 * result to loggedIn, which either shows an error dialog or writes linkedStaffId and
 * linkedStaffExhibitorId.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.npe.R;

import org.json.JSONObject;

/**
 * Links the device to an exhibitor's staff account: the account's email and password go to the
 * show server (android/login); a staff member's account makes this a lead scanning device (Prefs
 * linkedStaffId = the staff member's attendee id, linkedStaffExhibitorId = the exhibitor) and the
 * device the attendee's (FMID). MultiDeviceSync signs in the same way for any account.
 */
public class ExhibitorLogin extends TimedDualPaneActivity implements View.OnClickListener {

	protected EditText email;
	protected EditText password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_login);
		setTimedAction(getClass().getSimpleName());
		email = (EditText) findViewById(R.id.email_address);
		email.setHint(SyncEngine.localizeString(this, "Email"));
		password = (EditText) findViewById(R.id.password);
		password.setHint(SyncEngine.localizeString(this, "Password"));
		password.setTransformationMethod(PasswordTransformationMethod.getInstance());
		Button login = (Button) findViewById(R.id.login_button);
		login.setText(SyncEngine.localizeString(this, "Log In"));
		login.setOnClickListener(this);
		// Runs last, once the views exist and the action bar title can be set.
		setTexts((TextView) findViewById(R.id.online_profile_help));
	}

	/**
	 * Sets the action bar title and the help text under the form; being protected, both can be
	 * changed by overriding it.
	 */
	protected void setTexts(TextView help) {
		actionBar.setTitle(SyncEngine.localizeString(this, "Link Exhibitor Account"));
		help.setText(SyncEngine.localizeString(this, "exhibitorLoginHelp", "Sign in with your exhibitor staff account to scan leads on this device."));
	}

	public void onClick(View v) {
		// The email is trimmed but the password is sent exactly as typed, so leading or trailing
		// spaces count as part of it.
		final String mail = email.getText().toString().trim();
		final String pass = password.getText().toString();
		// The fields are read before the task starts because views may only be touched on the main
		// thread; the request itself runs in doInBackground.
		new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected void onPreExecute() {
				showProgressDialog();
			}

			@Override
			protected JSONObject doInBackground(Void... params) {
				return login(ExhibitorLogin.this, mail, pass);
			}

			@Override
			protected void onPostExecute(JSONObject account) {
				dismissProgressDialog();
				// loggedIn also receives null, which it reports as a failed sign-in.
				loggedIn(account);
			}
		}.execute();
	}

	/**
	 * The account the server signed in (attendee_id, staff_exhibitor_id), its attendee id kept as
	 * this device's FMID; null when the server refused or could not be reached.
	 */
	static JSONObject login(Context ctx, String email, String password) {
		try {
			String answer = SyncEngine.http(SyncEngine.showUrl(ctx, SyncEngine.abbreviation(ctx), "login?email=" + Uri.encode(email)
					+ "&password=" + Uri.encode(password) + "&" + SyncEngine.deviceQuery(ctx)), null);
			JSONObject account = answer != null ? new JSONObject(answer) : null;
			// A missing error key counts as an error, so only a reply with error false is
			// accepted; an empty reply gives null here and unparseable JSON is caught below.
			if (account == null || account.optBoolean("error", true)) {
				return null;
			}
			// FMID is written for every accepted account, before loggedIn checks for staff; commit
			// finishes the write on this background thread.
			ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putString("FMID", account.optString("attendee_id")).commit();
			return account;
		} catch (Exception e) {
			// Network and JSON failures are logged and reported to the caller as null, never
			// thrown.
			FMApplication.handleSilentException(e);
			return null;
		}
	}

	protected void loggedIn(JSONObject account) {
		String exhibitor = account != null ? account.optString("staff_exhibitor_id", "") : "";
		// With a null account exhibitor is empty, so the test stops before isNull is called on
		// null. A JSON null reads as the text "null" through optString, which isNull catches.
		// Example: an account with staff_exhibitor_id null gets the not-exhibitor message, a null
		// account the wrong-password one.
		if (exhibitor.length() == 0 || account.isNull("staff_exhibitor_id")) {
			new AlertDialog.Builder(this)
					.setTitle(SyncEngine.localizeString(this, "Error"))
					.setMessage(account == null ? SyncEngine.localizeString(this, "loginFailed", "The email or password is not correct.")
							: SyncEngine.localizeString(this, "notExhibitorAccount", "This account does not belong to an exhibitor's staff."))
					.setPositiveButton(SyncEngine.localizeString(this, "OK"), null)
					.show();
			return;
		}
		// Both ids go into one commit before finish, so the link is saved as a pair.
		SharedPreferences.Editor editor = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE).edit();
		editor.putString("linkedStaffId", account.optString("attendee_id"));
		editor.putString("linkedStaffExhibitorId", exhibitor);
		editor.commit();
		Toast.makeText(this, SyncEngine.localizeString(this, "Exhibitor account linked"), Toast.LENGTH_SHORT).show();
		finish();
	}
}
