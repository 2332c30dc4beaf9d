/*
 * Registers InvokeOpenApi and QueryOpenApi; isFor is false for every value, so neither is offered
 * as a method on a value.
 */
package kd.isc.iscb.platform.core.fn.openapi;

import kd.isc.iscb.util.script.core.AbstractToolKit;

/**
 * 脚本中的 OpenAPI 工具：OpenAPI.invokeOpenApi(...)、OpenAPI.queryOpenApi(...)。
 */
public class OpenAPIToolKit extends AbstractToolKit {

	public OpenAPIToolKit() {
		register(new InvokeOpenApi());
		register(new QueryOpenApi());
	}

	@Override
	public boolean isFor(Object target) {
		return false;
	}
}
