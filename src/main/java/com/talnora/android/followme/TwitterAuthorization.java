package com.talnora.android.followme;

import android.content.Context;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

/**
 * Signs the user in to Twitter (OAuth with a PIN) and keeps the tokens encrypted.
 */
public class TwitterAuthorization extends TimedDualPaneActivity {

	public static CommonsHttpOAuthConsumer getConsumer(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static String decryptTwitter(String text) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
