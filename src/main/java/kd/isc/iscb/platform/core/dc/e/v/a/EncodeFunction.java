/*
 * Encode variant of the Base64 script function; convert runs Base64.encode on the text's bytes.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import kd.isc.iscb.util.misc.Base64;

/**
 * encode(text[, charset]): the Base64 text of the string.
 */
public class EncodeFunction extends Base64Function {

	@Override
	public String name() {
		return "encode";
	}

	@Override
	byte[] convert(byte[] data) {
		return Base64.encode(data);
	}
}
