package com.talnora.android.followme;

/**
 * Base64 decoding of text.
 */
public class Base64 {

	public static byte[] decode(String text) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
