/*
 * Runs the two network steps of Twitter's PIN sign-in on AsyncTasks. RequestTokenTask fetches a
 * request token with the out-of-band callback and loads the returned authorize URL into the
 * WebView. The OK button then starts AccessTokenTask with the entered PIN. The consumer and
 * provider fields carry the request token from the first task to the second, so the PIN exchange
 * works only after the first task has succeeded. Stored tokens are encrypted and decrypted with an
 * AES key derived from the installation id, so they read back only on the same installation.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.talnora.android.followme.npe.R;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import oauth.signpost.OAuth;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

/**
 * Signs the user in to Twitter with OAuth 1.0a and a PIN: the sign-in page of a request token is
 * shown, the user enters the PIN it gives, and the access token and secret are kept in FM_Profile
 * (Twitter.ACCESS_TOKEN, Twitter.SECRET), encrypted with a key made from this installation's id.
 * Result 1 once signed in. The consumer key and secret are the build's strings twitter_consumer_key
 * and twitter_consumer_secret.
 */
public class TwitterAuthorization extends TimedDualPaneActivity {

	private static final String API = "https://api.twitter.com/oauth/";

	private CommonsHttpOAuthConsumer consumer;
	private CommonsHttpOAuthProvider provider;
	private WebView webView;

	public static CommonsHttpOAuthConsumer getConsumer(Context ctx) {
		// Each call gives a new consumer holding only the key and secret, with no token yet.
		return new CommonsHttpOAuthConsumer(ctx.getString(R.string.twitter_consumer_key), ctx.getString(R.string.twitter_consumer_secret));
	}

	/**
	 * The stored token in clear ("" for none, or one this installation cannot read).
	 */
	public static String decryptTwitter(String text) {
		// Null or empty text gives "" without building a cipher.
		if (text == null || text.length() == 0) {
			return "";
		}
		try {
			// The key comes from Twitter.ctx, not from a parameter, so that context must be set.
			// Any failure, such as bad Base64, a key from another installation or bad padding,
			// gives "".
			return new String(cipher(Twitter.ctx, Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	static String encryptTwitter(Context ctx, String text) throws Exception {
		// The output is Base64 without line breaks, the form decryptTwitter decodes.
		return Base64.encodeToString(cipher(ctx, Cipher.ENCRYPT_MODE).doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	private static Cipher cipher(Context ctx, int mode) throws GeneralSecurityException {
		// The key is the SHA-256 digest of the installation id's bytes in the default charset. Its
		// first 16 bytes make the AES key, so encrypting and decrypting must both go through this
		// method to match.
		byte[] key = MessageDigest.getInstance("SHA-256").digest(Installation.id(ctx).getBytes());
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"));
		return cipher;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_authorization);
		setTimedAction("Twitter Authorization");
		actionBar.setTitle(SyncEngine.localizeString(this, "Twitter"));

		// Twitter's static fields must point at this screen and its PIN field before localize runs
		// on them.
		Twitter.ctx = this;
		Twitter.textEntryView = findViewById(R.id.pin_entry);
		Twitter.localize.run();

		webView = (WebView) findViewById(R.id.webview);
		// Setting a WebViewClient keeps the links of the authorize page inside the WebView.
		webView.setWebViewClient(new WebViewClient());
		Button button = (Button) findViewById(R.id.button);
		button.setText(SyncEngine.localizeString(this, "OK"));
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String pin = ((EditText) findViewById(R.id.pin)).getText().toString().trim();
				// A PIN that is empty after trimming starts no request.
				if (pin.length() > 0) {
					new AccessTokenTask().execute(pin);
				}
			}
		});

		consumer = getConsumer(this);
		provider = new CommonsHttpOAuthProvider(API + "request_token", API + "access_token", API + "authorize");
		new RequestTokenTask().execute();
	}

	private void failed() {
		Toast.makeText(this, SyncEngine.localizeString(this, "Invalid Authentication. Please authorize this app."), Toast.LENGTH_LONG).show();
	}

	private class RequestTokenTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				// OUT_OF_BAND asks for the PIN flow, and the call returns the authorize URL. Any
				// exception becomes null, which onPostExecute treats as failure.
				return provider.retrieveRequestToken(consumer, OAuth.OUT_OF_BAND);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String authorizeUrl) {
			dismissProgressDialog();
			if (authorizeUrl != null) {
				webView.loadUrl(authorizeUrl);
			} else {
				failed();
				// Without an authorize page there is nowhere to get a PIN, so the screen closes.
				finish();
			}
		}
	}

	private class AccessTokenTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected Boolean doInBackground(String... pin) {
			try {
				// This exchanges the PIN using the request token held by consumer and provider. On
				// success the consumer holds the access token and secret read below.
				provider.retrieveAccessToken(consumer, pin[0]);
				SharedPreferences prefs = ShellUtils.getSharedPreferences(TwitterAuthorization.this, "FM_Profile", Activity.MODE_PRIVATE);
				// Both values are encrypted before the editor commits, so an exception in either
				// one leaves nothing stored and returns false.
				prefs.edit().putString(Twitter.ACCESS_TOKEN, encryptTwitter(TwitterAuthorization.this, consumer.getToken()))
						.putString(Twitter.SECRET, encryptTwitter(TwitterAuthorization.this, consumer.getTokenSecret())).commit();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean signedIn) {
			dismissProgressDialog();
			if (signedIn) {
				// Result 1 tells the caller the sign-in worked. On failure the screen stays open
				// so the user can enter the PIN again.
				setResult(1);
				finish();
			} else {
				failed();
			}
		}
	}
}
