/*
 * Reports whether a language, or the one Lang.get() returns, is named ar_001.
 */
package kd.isc.iscb.platform.core.util;

import kd.bos.lang.Lang;

/**
 * 语言工具类
 */
public class LangUtil {

	public static boolean isArab(Lang lang) {
		return "ar_001".equals(lang.name());
	}

	public static boolean isArab() {
		return isArab(Lang.get());
	}

}
