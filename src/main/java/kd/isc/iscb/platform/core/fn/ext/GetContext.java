/*
 * Script function that copies the current RequestContext into a new ordered map on every call.
 */
package kd.isc.iscb.platform.core.fn.ext;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.context.RequestContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * GetContext([属性名])：当前请求上下文（账套、租户、用户、语言、跟踪号）；给出属性名时只取该项。
 */
public class GetContext implements NativeFunction {

	@Override
	public String name() {
		return "GetContext";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		RequestContext rc = RequestContext.get();
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("accountId", rc.getAccountId());
		map.put("tenantId", rc.getTenantId());
		map.put("userId", rc.getUserId());
		map.put("userName", rc.getUserName());
		// The language is stored as its string form, or null when unset.
		map.put("lang", rc.getLang() == null ? null : rc.getLang().toString());
		map.put("traceId", rc.getTraceId());
		// An unknown property name yields null, and only the first argument is used.
		return args.length == 0 ? map : map.get(D.s(args[0]));
	}
}
