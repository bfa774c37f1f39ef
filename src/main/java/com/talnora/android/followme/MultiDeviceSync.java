package com.talnora.android.followme;

import android.widget.TextView;

import org.json.JSONObject;

/**
 * Links this device to the user's account on the show server, so it shares the user's data with
 * the user's other devices. For Settings' request: RESULT_OK when linked, 1 when the server
 * refused the account (Settings then syncs or tells the failure).
 */
public class MultiDeviceSync extends ExhibitorLogin {

	@Override
	protected void setTexts(TextView help) {
		actionBar.setTitle(SyncEngine.localizeString(this, "Multi Device Sync"));
		help.setText(SyncEngine.localizeString(this, "multiDeviceSyncHelp", "Sign in with your account to use your data on this device too."));
	}

	@Override
	protected void loggedIn(JSONObject account) {
		setResult(account != null ? RESULT_OK : RESULT_FIRST_USER);
		finish();
	}
}
