package com.talnora.android.followme;

import android.content.Context;

/**
 * The id of this installation of the app.
 */
public class Installation {

	public static String id(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
