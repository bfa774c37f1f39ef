package com.talnora.android.followme;

import android.content.Context;

import java.util.Calendar;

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

	public boolean isUnlocked(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public boolean isOutOfPreview(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
