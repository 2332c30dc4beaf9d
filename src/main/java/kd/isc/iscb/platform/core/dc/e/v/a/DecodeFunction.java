/*
 * Decode variant of the Base64 script function; convert runs Base64.decode on the text's bytes.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import kd.isc.iscb.util.misc.Base64;

/**
 * decode(base64[, charset]): the string encoded by encode.
 */
public class DecodeFunction extends Base64Function {

	@Override
	public String name() {
		return "decode";
	}

	@Override
	byte[] convert(byte[] data) {
		return Base64.decode(data);
	}
}
