// Stand-in for the host platform's web-API plug-in contract: the host's OpenAPI endpoint calls doCustomService.
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;

public interface IBillWebApiPlugin {
	default ApiResult doCustomService(Map<String, Object> params) {
		throw new UnsupportedOperationException(getClass().getName() + " takes no plain parameter map");
	}

	default ApiResult doCustomService(WebApiContext ctx) {
		return doCustomService(ctx.getData());
	}

	String getVersion();
}
