/*
 * Chooses one text out of a multi-language value.
 */
package kd.isc.iscb.platform.core.util;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.isc.iscb.util.dt.D;

/**
 * 多语言文本的取值。
 */
public class MultiLangUtil {

	/**
	 * 多语言值（语言代码到文本的映射）取当前语言的文本，没有则取中文，再没有则取第一个非空文本；普通文本原样返回。
	 */
	public static String getMultiLangValue(Object value) {
		if (!(value instanceof Map)) {
			return D.s(value);
		}
		Map<?, ?> map = (Map<?, ?>) value;
		// The key is String.valueOf of the current language. Blank texts count as missing because
		// D.s yields null for them.
		String s = D.s(map.get(String.valueOf(RequestContext.get().getLang())));
		if (s == null) {
			s = D.s(map.get("zh_CN"));
		}
		if (s == null) {
			// The map's iteration order decides this last fallback. A map holding only empty texts
			// returns null.
			for (Object v : map.values()) {
				if ((s = D.s(v)) != null) {
					break;
				}
			}
		}
		return s;
	}
}
