/*
 * Hashes the UTF-8 bytes of the text with the named MessageDigest algorithm and returns the digest
 * as lowercase hex. An unknown algorithm name, or a null text, fails inside the try and is
 * rethrown through D.e.
 */
package kd.isc.iscb.util.script.encoding;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.commons.codec.binary.Hex;

import kd.isc.iscb.util.dt.D;

/**
 * 按摘要算法（如 MD5、SHA-256）计算文本的十六进制摘要。
 */
public class EncryptUtil {

	public static String encrypt(String text, String algorithm) {
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			return Hex.encodeHexString(md.digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw D.e(e);
		}
	}
}
