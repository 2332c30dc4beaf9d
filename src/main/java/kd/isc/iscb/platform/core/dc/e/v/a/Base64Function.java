/*
 * Shared body of the encode and decode script functions: the text becomes bytes in the chosen
 * charset, passes through the subclass's convert, and the result is read back as a string in the
 * same charset.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * fn(text[, charset]) between text and its Base64 form (UTF-8 by default); null stays null.
 */
abstract class Base64Function implements NativeFunction {

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		String text = D.s(args[0]);
		if (text == null) {
			return null;
		}
		// An unknown charset name makes Charset.forName throw.
		Charset cs = args.length > 1 ? Charset.forName(D.s(args[1])) : StandardCharsets.UTF_8;
		return new String(convert(text.getBytes(cs)), cs);
	}

	abstract byte[] convert(byte[] data);
}
