package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.HashSet;

/**
 * A show of the group, as listed in the show list (shell).
 */
public class FMShow {
	public String abbreviation;
	public String name;
	public String shortName;
	public String location = "";
	public String description = "";
	public String icon;
	public String previewCode;
	public String group;
	public Calendar startDate;
	public Calendar endDate;
	public long size;
	public boolean featured;
	public boolean locked;

	public FMShow(String abbreviation, String name) {
		this.abbreviation = abbreviation;
		this.name = name;
	}

	/**
	 * The show's own prefs in the shell (<abbr>_Prefs): "unlocked" holds the features unlock codes
	 * opened (a string set, as SyncEngine keeps them; "show" opens a locked show), "previewCode"
	 * the preview code entered (ShowDetail).
	 */
	static SharedPreferences showPrefs(Context ctx, String abbreviation) {
		return ShellUtils.getShellSharedPreferences(ctx, abbreviation.replace("_", "-") + "_Prefs", Context.MODE_PRIVATE);
	}

	public boolean isUnlocked(Context ctx) {
		return !locked || showPrefs(ctx, abbreviation).getStringSet("unlocked", new HashSet<String>()).contains("show");
	}

	public boolean isOutOfPreview(Context ctx) {
		return previewCode == null || previewCode.equalsIgnoreCase(showPrefs(ctx, abbreviation).getString("previewCode", ""));
	}
}
