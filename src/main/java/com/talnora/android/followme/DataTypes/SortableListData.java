package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.ListUtils;

import java.text.CollationKey;
import java.text.Collator;

/**
 * A list row sorted by the app's collator on sortText and grouped in sections by its first letter.
 * Subclasses may set key themselves before calling compareTo; a missing key is made from sortText.
 */
public class SortableListData implements Comparable<SortableListData> {
	public String name;
	public String sortText;
	public CollationKey key;
	public Collator collator;

	public SortableListData(Context ctx) {
		collator = ListUtils.getCollator();
	}

	/**
	 * The first letter of sortText in upper case ("" when there is none).
	 */
	public String getSection() {
		String text = sortText != null ? sortText.trim() : "";
		return text.length() > 0 ? text.substring(0, 1).toUpperCase() : "";
	}

	@Override
	public int compareTo(SortableListData another) {
		if (key == null) {
			key = collator.getCollationKey(sortText != null ? sortText : "");
		}
		if (another.key == null) {
			another.key = collator.getCollationKey(another.sortText != null ? another.sortText : "");
		}
		return key.compareTo(another.key);
	}
}
