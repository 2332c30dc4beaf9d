/*
 * Lets scripts read and assign the data and queryString maps of a WebApiContext; every other
 * property reads as null and is refused on write.
 */
package kd.isc.iscb.platform.core.fn.ext;

import java.util.Map;

import kd.bos.entity.api.WebApiContext;
import kd.isc.iscb.util.script.accessor.PropertyAccessor;

/**
 * 脚本中读写接口请求（WebApiContext）：data 为请求体，queryString 为 URL 参数。
 */
public class WebApiContextPropertyAccessor implements PropertyAccessor<WebApiContext> {

	@Override
	public Class<WebApiContext> getTargetClass() {
		return WebApiContext.class;
	}

	@Override
	public Object get(WebApiContext target, String property) {
		if ("data".equals(property)) {
			return target.getData();
		}
		return "queryString".equals(property) ? target.getQueryString() : null;
	}

	/**
	 * Returns true only for the two known names; a value that is not a Map fails the cast before
	 * the setter runs.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean set(WebApiContext target, String property, Object value) {
		if ("data".equals(property)) {
			target.setData((Map<String, Object>) value);
			return true;
		}
		if ("queryString".equals(property)) {
			target.setQueryString((Map<String, Object>) value);
			return true;
		}
		return false;
	}
}
