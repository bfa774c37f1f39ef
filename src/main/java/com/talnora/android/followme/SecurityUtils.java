package com.talnora.android.followme;

import java.security.GeneralSecurityException;

/**
 * Decryption of encrypted show data.
 */
public class SecurityUtils {

	public static byte[] decrypt(byte[] key, byte[] data) throws GeneralSecurityException {
		throw new UnsupportedOperationException("SKELETON");
	}
}
