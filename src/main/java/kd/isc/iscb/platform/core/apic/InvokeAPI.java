/*
 * Script function that routes an integration API call through OpenApiVersion2Dispatcher. The route
 * is the entity's prefix plus the API number, and the call passes the current user name and the
 * request data.
 */
package kd.isc.iscb.platform.core.apic;

import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.isc.iscb.platform.core.api.ApiClassify;
import kd.isc.iscb.platform.core.api.OpenApiVersion2Dispatcher;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数 invoke_api(API实体, API编码, 请求数据)：以当前用户为调用方调用一个集成API，返回其结果数据，失败时报错。
 */
public class InvokeAPI implements NativeFunction {

	@Override
	public String name() {
		return "invoke_api";
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		String entity = D.s(args[0]);
		String number = D.s(args[1]);
		// Request data is optional. When given it must be a map, otherwise the cast throws.
		Map<String, Object> data = args.length > 2 ? (Map<String, Object>) args[2] : null;
		ApiResult result = new OpenApiVersion2Dispatcher().route(ApiClassify.getPrefix(entity) + number,
				RequestContext.get().getUserName(), data);
		// A failed result becomes an exception carrying the API number and the result message,
		// instead of being returned.
		if (!result.getSuccess()) {
			throw new IscBizException(String.format(ResManager.loadKDString("调用集成API（%1$s）失败：%2$s", "InvokeAPI_0",
					"isc-iscb-platform-core", new Object[0]), number, result.getMessage()));
		}
		return result.getData();
	}
}
