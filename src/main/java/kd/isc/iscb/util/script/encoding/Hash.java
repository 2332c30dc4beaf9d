/*
 * Delegates to commons-codec md5Hex, which hashes the UTF-8 bytes of the text.
 */
package kd.isc.iscb.util.script.encoding;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 摘要：MD5 十六进制小写串。
 */
public class Hash {

	public static String md5(String text) {
		return DigestUtils.md5Hex(text);
	}
}
