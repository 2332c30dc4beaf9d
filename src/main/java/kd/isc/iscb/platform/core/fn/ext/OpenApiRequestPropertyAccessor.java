/*
 * Script property accessor that maps three property names onto OpenApiResult getters.
 */
package kd.isc.iscb.platform.core.fn.ext;

import kd.bos.openapi.common.result.OpenApiResult;
import kd.isc.iscb.util.script.accessor.PropertyAccessor;

/**
 * 脚本中读取开放平台接口请求的结果（OpenApiResult）：status、message、data；只读。
 */
public class OpenApiRequestPropertyAccessor implements PropertyAccessor<OpenApiResult> {

	@Override
	public Class<OpenApiResult> getTargetClass() {
		return OpenApiResult.class;
	}

	@Override
	public Object get(OpenApiResult target, String property) {
		// status reads isStatus. Any name other than status, message or data reads as null.
		switch (property) {
		case "status":
			return target.isStatus();
		case "message":
			return target.getMessage();
		case "data":
			return target.getData();
		default:
			return null;
		}
	}

	/**
	 * Refuses every write and leaves the result unchanged.
	 */
	@Override
	public boolean set(OpenApiResult target, String property, Object value) {
		return false;
	}
}
