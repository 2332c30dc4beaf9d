// Stand-in for the host platform's reversible text encryption: the stand-in stores such values Base64-encoded,
// and decode() reverses that.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encrypters {
	public static String decode(String text) {
		return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
	}
}
