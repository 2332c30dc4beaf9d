/*
 * Parses hexadecimal text into bytes; HexFormat rejects odd-length or non-hex input.
 */
package kd.isc.iscb.util.dt.i;

import java.util.HexFormat;

/**
 * 十六进制文本与字节的转换。
 */
public final class Hex {

	private Hex() {
	}

	public static byte[] decode(String hex) {
		return HexFormat.of().parseHex(hex);
	}
}
