package com.zenrivo.watchcontrol.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible cipher for the login password: AES/CBC/PKCS5Padding with the app's fixed key and IV,
 * carried as Base64 text without line breaks. The same input always gives the same text.
 */
public class EncryptAndDecryptUtil {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final byte[] KEY = "wAtchC0ntr0lKey1".getBytes();
	private static final byte[] IV = "wAtchC0ntr0lIv01".getBytes();

	public String encrypt(String plain) throws Exception {
		// A new Cipher each call, since a Cipher instance keeps state and is not thread-safe.
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
		// UTF-8 on both sides, so non-ASCII passwords come back unchanged.
		byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));
		return Base64.encodeToString(encrypted, Base64.NO_WRAP);
	}

	public String decrypt(String encrypted) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
		// Text not made by encrypt with this key usually fails the padding check and throws.
		byte[] plain = cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
		return new String(plain, "UTF-8");
	}
}
