/*
 * Computes the 32-bit x86 MurmurHash3 of the text's UTF-8 bytes, using the commons-codec default
 * seed.
 */
package kd.isc.iscb.util.script.encoding;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.MurmurHash3;

/**
 * MurmurHash3 32 位散列。
 */
public class Murmur {

	public static int calc32(String text) {
		return MurmurHash3.hash32x86(text.getBytes(StandardCharsets.UTF_8));
	}
}
