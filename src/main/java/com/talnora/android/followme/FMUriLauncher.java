package com.talnora.android.followme;

import android.content.Context;
import android.net.Uri;

/**
 * Routes the app's URIs (<urlscheme>://<action>?<params>) and web links to the screens.
 */
public class FMUriLauncher {

	public static void launchUri(Context ctx, Uri uri) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void launchUri(Context ctx, Uri uri, String secondaryId) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
