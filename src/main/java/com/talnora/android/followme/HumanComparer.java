package com.talnora.android.followme;

/**
 * Compares strings in natural ("human") order: runs of digits by their value.
 */
public class HumanComparer {

	public static int compareStringTo(String a, String b) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
