// Stand-in for the host's multi-language text: locale id -> text; the current locale is zh_CN.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;

	public static final String CURRENT = "zh_CN";

	public LocaleString() {
	}

	public LocaleString(String text) {
		put(CURRENT, text);
	}

	public String getLocaleValue() {
		return get(CURRENT);
	}

	public String getLocaleValue_zh_CN() {
		return get("zh_CN");
	}

	public void setLocaleValue(String text) {
		put(CURRENT, text);
	}

	@Override
	public String toString() {
		return getLocaleValue();
	}
}
