/*
 * Encrypts text with AES/CBC/PKCS5Padding, using the 16-byte MD5 of the key text as the key. A
 * fresh random 16-byte IV is put in front of the ciphertext, and the whole is encoded as URL-safe
 * Base64 without padding. decrypt reverses these steps with DEFAULT_KEY only, so it reads texts
 * made by encrypt(text) or with that same key text.
 */
package kd.isc.iscb.util.misc;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Text encryption for settings and for the messages sent to remote agents: AES/CBC with a key
 * made from the MD5 of the key text and a random IV put in front; the result is URL-safe Base64.
 */
public class Cipher {

	/**
	 * The key text can be set with the ISC_CIPHER_KEY system property, which is read once when the
	 * class loads.
	 */
	public static final String DEFAULT_KEY = System.getProperty("ISC_CIPHER_KEY", "kd.isc.iscb.default");

	private static final String ALGORITHM = "AES/CBC/PKCS5Padding";

	private static final SecureRandom RANDOM = new SecureRandom();

	public static String encrypt(String text) {
		return encrypt(text, DEFAULT_KEY);
	}

	public static String encrypt(String text, String key) {
		try {
			// A new IV for each call makes equal texts encrypt to different results.
			byte[] iv = new byte[16];
			RANDOM.nextBytes(iv);
			javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(ALGORITHM);
			c.init(javax.crypto.Cipher.ENCRYPT_MODE, secret(key), new IvParameterSpec(iv));
			byte[] data = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
			// Output layout is 16 IV bytes followed by the ciphertext; decrypt splits the bytes at
			// offset 16.
			byte[] all = Arrays.copyOf(iv, iv.length + data.length);
			System.arraycopy(data, 0, all, iv.length, data.length);
			return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(all);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decrypt(String text) {
		try {
			// Surrounding whitespace is trimmed first; bad Base64 or fewer than 16 bytes throws
			// IllegalArgumentException, and key or padding errors are wrapped as the same type.
			byte[] all = java.util.Base64.getUrlDecoder().decode(text.trim());
			javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(ALGORITHM);
			c.init(javax.crypto.Cipher.DECRYPT_MODE, secret(DEFAULT_KEY), new IvParameterSpec(all, 0, 16));
			return new String(c.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static SecretKeySpec secret(String key) {
		// MD5 always yields 16 bytes, so the key is always AES-128.
		return new SecretKeySpec(DigestUtils.md5(key), "AES");
	}
}
