// Stand-in for Google Cloud Messaging's registration helper (com.google.android.gcm.GCMRegistrar), which can't be had.
package com.talnora.android.followme;

import android.content.Context;

/**
 * Push registration: the device's registration id with the push service.
 */
public class GCMRegistrar {

	public static String getRegistrationId(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
