/*
 * Digest helpers built on Apache Commons Codec. The Object... variants join the values' texts with
 * newlines, hash the UTF-8 bytes with 128-bit MurmurHash3, and store the two 64-bit halves
 * big-endian in 16 bytes. The string forms are the hex, Base64 or base-32 encodings of those
 * bytes. The byte-array methods hash raw bytes directly.
 */
package kd.isc.iscb.util.misc;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.MurmurHash3;

/**
 * Digests: MurmurHash3 (32 and 128 bit) and MD5. The values given as Object... are hashed over
 * their texts, one per line.
 */
public class Hash {

	public static int mur(String s) {
		return mur32(s.getBytes(StandardCharsets.UTF_8));
	}

	public static int mur32(byte[] bytes) {
		return MurmurHash3.hash32x86(bytes);
	}

	public static long mur64(byte[] bytes) {
		// Keeps only the first 64-bit half of the 128-bit hash.
		return MurmurHash3.hash128x64(bytes)[0];
	}

	/**
	 * 16 hex digits: the first 64 bits of the 128-bit hash.
	 */
	public static String mur16(Object... values) {
		// 16 bytes give 32 hex digits, so the first 16 digits are the first 8 bytes, which is
		// h[0].
		return hex(mur128(values)).substring(0, 16);
	}

	/**
	 * 24 hex digits: the first 96 bits of the 128-bit hash.
	 */
	public static String mur24(Object... values) {
		return hex(mur128(values)).substring(0, 24);
	}

	/**
	 * 32 hex digits: the 128-bit hash.
	 */
	public static String mur32(Object... values) {
		return hex(mur128(values));
	}

	/**
	 * The 128-bit hash in URL-safe Base64 without padding (22 characters).
	 */
	public static String mur2base64(Object... values) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(mur128(values));
	}

	/**
	 * The 128-bit hash as 26 base-32 digits (0-9, a-v).
	 */
	public static String mur2digital32(Object... values) {
		ByteBuffer b = ByteBuffer.wrap(mur128(values));
		// 64 bits need at most 13 base-32 digits, because 13 × 5 = 65, so each half gives exactly
		// 13 characters and the result is always 26.
		return digital32(b.getLong()) + digital32(b.getLong());
	}

	/**
	 * The long as 13 base-32 digits (0-9, a-v), left padded with zeros.
	 */
	public static String longToDigital32(long value) {
		return digital32(value);
	}

	public static String md5(Object value) {
		// String.valueOf turns null into the text "null", and that text is what gets hashed.
		return DigestUtils.md5Hex(String.valueOf(value));
	}

	/**
	 * The first 64 bits of the MD5 digest.
	 */
	public static long md5i64(byte[] bytes) {
		// Reads the first 8 digest bytes big-endian, most significant byte first.
		return ByteBuffer.wrap(DigestUtils.md5(bytes)).getLong();
	}

	private static byte[] mur128(Object[] values) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			// Newline separators keep ("ab", "c") and ("a", "bc") apart, unless a value itself
			// contains a newline; a null value adds "null".
			if (i > 0) {
				s.append('\n');
			}
			s.append(values[i]);
		}
		long[] h = MurmurHash3.hash128x64(s.toString().getBytes(StandardCharsets.UTF_8));
		return ByteBuffer.allocate(16).putLong(h[0]).putLong(h[1]).array();
	}

	private static String hex(byte[] bytes) {
		StringBuilder s = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Each byte becomes two lowercase hex digits, high nibble first; the & 0xF masks away
			// sign extension, so byte -1 gives "ff".
			s.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return s.toString();
	}

	private static String digital32(long value) {
		// Unsigned conversion, so negative longs get no minus sign. Value 1 gives "1", which is
		// then padded to twelve zeros followed by 1.
		String s = Long.toUnsignedString(value, 32);
		StringBuilder p = new StringBuilder(13);
		for (int i = s.length(); i < 13; i++) {
			p.append('0');
		}
		return p.append(s).toString();
	}
}
