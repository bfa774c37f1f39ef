package com.talnora.android.followme;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decryption of encrypted show data.
 */
public class SecurityUtils {

	/**
	 * AES (CBC, PKCS#5 padding) with the given key (32 bytes: AES-256); the first 16 bytes of data
	 * are the IV, the rest the ciphertext.
	 */
	public static byte[] decrypt(byte[] key, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
		return cipher.doFinal(data, 16, data.length - 16);
	}
}
