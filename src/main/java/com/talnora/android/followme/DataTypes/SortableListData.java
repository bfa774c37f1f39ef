package com.talnora.android.followme.DataTypes;

import android.content.Context;

import java.text.CollationKey;
import java.text.Collator;

/**
 * A list row sorted by the app's collator and grouped in sections by its first letter.
 */
public class SortableListData implements Comparable<SortableListData> {
	public String name;
	public String sortText;
	public CollationKey key;
	public Collator collator;

	public SortableListData(Context ctx) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public String getSection() {
		throw new UnsupportedOperationException("SKELETON");
	}

	@Override
	public int compareTo(SortableListData another) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
