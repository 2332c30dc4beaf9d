/*
 * Takes the same arguments as InvokeOpenApi but calls OpenApiSdkUtil.invoke, whose whole result is
 * returned.
 */
package kd.isc.iscb.platform.core.fn.openapi;

import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.openapi.common.util.OpenApiSdkUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * queryOpenApi(接口地址, 请求体[, 请求头])：调用开放平台接口，返回完整结果（status、message、data）。
 */
public class QueryOpenApi implements NativeFunction {

	@Override
	public String name() {
		return "queryOpenApi";
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// Unlike InvokeOpenApi the header map is cast to Map<String, String>, and it is null when
		// only two arguments are given.
		return OpenApiSdkUtil.invoke(D.s(args[0]), (Map<String, Object>) args[1],
				args.length > 2 ? (Map<String, String>) args[2] : null);
	}
}
