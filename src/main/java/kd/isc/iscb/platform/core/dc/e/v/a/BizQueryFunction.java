/*
 * Script function that queries platform entity data: each entry of the optional map becomes an
 * equality QFilter, the filters are passed together to QueryServiceHelper.query, and
 * DynamicObjectUtil turns the resulting collection into a list.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * bizQuery(entity, fields[, {field: value, ...}]): rows of this platform's entity whose fields
 * equal the given values.
 */
public class BizQueryFunction implements NativeFunction {

	@Override
	public String name() {
		return "bizQuery";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		String entity = D.s(args[0]);
		String fields = D.s(args[1]);
		List<QFilter> filters = new ArrayList<QFilter>();
		// A third argument that is not a map is ignored, and then no filter is passed at all.
		if (args.length > 2 && args[2] instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) args[2]).entrySet()) {
				filters.add(new QFilter(D.s(e.getKey()), "=", e.getValue()));
			}
		}
		return DynamicObjectUtil.objectCollection2List(
				QueryServiceHelper.query(entity, fields, filters.toArray(new QFilter[filters.size()])));
	}
}
