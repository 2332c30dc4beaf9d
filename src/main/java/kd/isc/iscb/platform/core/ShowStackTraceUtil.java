/*
 * Turns a throwable into the text shown for a script error by delegating to StringUtil.toString.
 */
package kd.isc.iscb.platform.core;

import kd.isc.iscb.util.misc.StringUtil;

/**
 * 脚本错误的展示文本。
 */
public class ShowStackTraceUtil {

	/**
	 * 错误的完整堆栈文本（含各级原因）。
	 */
	public static String getErrorMsg(Throwable e) {
		return StringUtil.toString(e);
	}
}
