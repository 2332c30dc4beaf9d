/*
 * Script function that joins a map's entries, in its iteration order, into key=value pairs
 * separated by '&', encoding each key and value with URLEncoder.
 */
package kd.isc.iscb.platform.core.fn.ext;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * MapToURLEncodeString(Map[, 字符集])：键值对编码为表单格式 k1=v1&k2=v2（默认 UTF-8）。
 */
public class MapToURLEncodeString implements NativeFunction {

	@Override
	public String name() {
		return "MapToURLEncodeString";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		String charset = args.length > 1 ? D.s(args[1]) : "UTF-8";
		StringBuilder s = new StringBuilder();
		try {
			// The argument must be a Map, otherwise the cast throws.
			for (Map.Entry<?, ?> e : ((Map<?, ?>) args[0]).entrySet()) {
				if (s.length() > 0) {
					s.append('&');
				}
				Object value = e.getValue();
				// A null value still writes its key and '=', so {a="x y", b=null} gives
				// "a=x+y&b=".
				s.append(URLEncoder.encode(D.s(e.getKey()), charset)).append('=')
						.append(value == null ? "" : URLEncoder.encode(D.s(value), charset));
			}
		} catch (UnsupportedEncodingException e) {
			throw D.e(e);
		}
		return s.toString();
	}
}
