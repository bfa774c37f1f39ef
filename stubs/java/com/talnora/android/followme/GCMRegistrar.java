// Stand-in for Google Cloud Messaging's registration helper (com.google.android.gcm.GCMRegistrar), which can't be had:
// the device's registration id is made once and kept locally; no push message ever arrives.
package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Push registration: the device's registration id with the push service.
 */
public class GCMRegistrar {

	public static synchronized String getRegistrationId(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences("GCM", Context.MODE_PRIVATE);
		String id = prefs.getString("regId", null);
		if (id == null) {
			id = "local-" + UUID.randomUUID();
			prefs.edit().putString("regId", id).commit();
		}
		return id;
	}
}
