// Stand-in for the host platform's language enum; get() is the language of the current request context.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
	zh_CN, en_US, zh_TW, ja_JP, th_TH, vi_VN, JA, TH, VI;

	public static Lang get() {
		return RequestContext.get().getLang();
	}

	public static Lang defaultLang() {
		return zh_CN;
	}
}
