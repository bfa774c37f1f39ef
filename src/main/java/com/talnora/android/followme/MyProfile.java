package com.talnora.android.followme;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;

/**
 * The user's own profile (prefs FM_Profile) and its field definitions.
 */
public class MyProfile extends TimedDualPaneActivity {

	public static boolean profileFilledOut(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static boolean profileFilledOut(Context ctx, HashMap<String, Boolean> requiredFields) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static List<String> getStaticFieldNames() {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static JSONObject getProfileField(Context ctx, String fieldName) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
