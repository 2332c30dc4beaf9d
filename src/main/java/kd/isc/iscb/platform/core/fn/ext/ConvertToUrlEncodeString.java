/*
 * Script function over URLEncoder.encode with an optional charset name. For example, "a b&c"
 * becomes "a+b%26c". An unsupported charset is rethrown through D.e.
 */
package kd.isc.iscb.platform.core.fn.ext;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * ConvertToUrlEncodeString(文本[, 字符集])：URL 编码（默认 UTF-8）。
 */
public class ConvertToUrlEncodeString implements NativeFunction {

	@Override
	public String name() {
		return "ConvertToUrlEncodeString";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		try {
			return URLEncoder.encode(D.s(args[0]), args.length > 1 ? D.s(args[1]) : "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw D.e(e);
		}
	}
}
