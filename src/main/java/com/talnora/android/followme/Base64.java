package com.talnora.android.followme;

/**
 * Base64 decoding of text.
 */
public class Base64 {

	/**
	 * The bytes of standard Base64 text (line breaks allowed); IllegalArgumentException if it is
	 * not Base64.
	 */
	public static byte[] decode(String text) {
		return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
	}
}
