/*
 * Routes a version-2 open API call. The prefix finds the classify, and the rest of the number is
 * the integration API number. Each special classify goes to its own dispatcher, and the generic
 * one handles the rest.
 */
package kd.isc.iscb.platform.core.api;

import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.isc.iscb.platform.core.api.webapi.WebApiDispatcher;

/**
 * 开放平台2.0版本API（/v2/iscb/route/&lt;开放API编码&gt;）的转发：按编码前缀找到集成API的类型和编码，交给该类API的处理。
 */
public class OpenApiVersion2Dispatcher {

	public ApiResult route(String openApiNumber, String caller, Map<String, Object> data) {
		ApiClassify classify = ApiClassify.getByOpenApiNumber(openApiNumber);
		// For example, "vc_rate" gives classify VC and number "rate".
		String number = openApiNumber.substring(classify.getPrefix().length());
		switch (classify) {
		case WEBAPI:
			// Web API calls are passed no caller.
			return WebApiDispatcher.execute(number, null, data);
		case DC_TRIGGER:
			return DcTriggerApiDispatcher.handle(number, caller, data);
		case DC_SCHEMA:
			return IntegrateSchemaApiDispatcher.handle(number, caller, data);
		case VC:
			return IntegrateVcApiDispatcher.handle(number, caller, data);
		default:
			return IscApiDispatcher.handle(classify, number, caller, data);
		}
	}
}
