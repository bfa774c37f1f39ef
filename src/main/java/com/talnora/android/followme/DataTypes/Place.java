package com.talnora.android.followme.DataTypes;

import android.content.Context;

/**
 * A map place of the show (places table).
 */
public class Place {
	public long id;
	public String name;

	public static Place getPlaceMatching(Context ctx, String whereClause, String[] args) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
