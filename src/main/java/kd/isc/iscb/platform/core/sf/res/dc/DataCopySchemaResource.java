/*
 * Exposes a stored data-copy schema as a script resource: evaluating it yields a callable object
 * that binds positional arguments to the schema's declared parameter entries, runs a data copy and
 * returns the collected source and target primary keys. The same object also exposes pull, convert
 * and push sub-functions as read-only properties. For each successful record, the source and
 * target maps are kept in per-thread slots that are cleared at the start of each copy, so code on
 * the same thread can read the last copied pair afterwards.
 */
package kd.isc.iscb.platform.core.sf.res.dc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.e.DataCopyRunner;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscb.util.script.core.NativeFunction;

public class DataCopySchemaResource extends Resource {

	private static final String PULL = "pull";
	private static final String CONVERT = "convert";
	private static final String PUSH = "push";

	public DataCopySchemaResource(ResourceCategory category, long id, String name, String title) {
		super(category, id, name, title);
	}

	@Override
	public Object eval(ScriptContext ctx) {
		return new DataCopyFunction();
	}

	/**
	 * Acts both as the callable invoked from script and as a property context, so the pull,
	 * convert and push members resolve through get and contains.
	 */
	class DataCopyFunction implements NativeFunction, Context {

		@Override
		public Object call(ScriptContext ctx, Object[] args) {
			// The schema is looked up by resource id on every call rather than once at eval time.
			DynamicObject obj = DataCopySchema.get(DataCopySchemaResource.this.getId());
			Map<String, Object> filter_params = prepareFilterParams(args, obj);
			DataCopyParam param = new DataCopyParam(obj, filter_params);
			return doDataCopy(param);
		}

		@Override
		public String name() {
			return DataCopySchemaResource.this.name();
		}

		public Object get(String property) {
			if (PULL.equals(property)) {
				return new PullFunction(DataCopySchemaResource.this.getId());
			}
			if (CONVERT.equals(property)) {
				return new ConvertFunction(DataCopySchemaResource.this.getId());
			}
			if (PUSH.equals(property)) {
				return new PushFunction(DataCopySchemaResource.this.getId());
			}
			// Any property name other than the three known ones raises a business exception naming
			// this resource and the property.
			throw new IscBizException(String.format(ResManager.loadKDString("集成方案资源：%1$s不存在属性\"%2$s\"",
					"DataCopySchemaResource_8", "isc-iscb-platform-core"), name(), property));
		}

		public boolean set(String property, Object value) {
			// Properties cannot be assigned; set always reports false.
			return false;
		}

		public boolean contains(String property) {
			if (PULL.equals(property)) {
				return true;
			}
			if (CONVERT.equals(property)) {
				return true;
			}
			if (PUSH.equals(property)) {
				return true;
			}
			return false;
		}
	}

	public static Pair<List<Object>, List<Object>> doDataCopy(DataCopyParam param) {
		// Cleared first so getLastSrc and getLastTar never return a record from an earlier run on
		// this thread; if no record succeeds they stay null.
		resetThreadLocal();
		List<Object> srcIds = new ArrayList<>();
		List<Object> tarIds = new ArrayList<>();
		DataCopyRunner runner = new DataCopyRunner(param, createCollector(param, srcIds, tarIds));
		runner.run();
		// Ids are added to both lists together, so index i of each list belongs to the same copied
		// pair.
		return new Pair<>(srcIds, tarIds);
	}

	private static DataCopyRunner.Collector createCollector(DataCopyParam param, List<Object> srcIds,
			List<Object> tarIds) {
		return new DataCopyRunner.Collector() {
			@Override
			public void collect(Map<String, Object> src, Map<String, Object> tar, SaveDataType action, Throwable err) {
				// Failed records are skipped, so they add no ids and do not replace the last
				// successful pair.
				if (err == null) {
					lastSrc.set(src);
					lastTar.set(tar);
					srcIds.add(src.get(param.getSourcePrimaryKey()));
					tarIds.add(tar.get(param.getTargetPrimaryKey()));
				}
			}
		};
	}

	private Map<String, Object> prepareFilterParams(Object[] args, DynamicObject obj) {
		DynamicObjectCollection c = obj.getDynamicObjectCollection("param_entries");
		checkArgs(args, obj, c);

		// Argument i is bound to entry i in collection order, e.g. entries [a, b] with args (1, 2)
		// give {a=1, b=2}; a repeated name keeps the later value.
		Map<String, Object> params = new HashMap<>(c.size());
		int index = -1;
		for (DynamicObject item : c) {
			String name = D.s(item.get("params_name"));
			index++;
			Object value = args[index];
			params.put(name, value);
		}
		return params;
	}

	private void checkArgs(Object[] args, DynamicObject obj, DynamicObjectCollection c) {
		// Zero arguments are rejected even when the schema declares no entries, because this check
		// runs before the count comparison.
		if (args.length == 0) {
			throw new UnsupportedOperationException(String.format(ResManager.loadKDString("没有用于调用集成方案（%s）的参数。",
					"DataCopySchemaResource_9", "isc-iscb-platform-core"), obj.get("number")));
		}
		if (c.size() != args.length) {
			throw new UnsupportedOperationException(String.format(ResManager.loadKDString("集成方案（%1$s）要求%2$s个参数值，实际提供了%3$s个。",
					"DataCopySchemaResource_10", "isc-iscb-platform-core"), obj.get("number"), c.size(), args.length));
		}
	}

	public static void resetThreadLocal() {
		lastSrc.remove();
		lastTar.remove();
	}

	public static Map<String, Object> getLastSrc() {
		return lastSrc.get();
	}

	public static Map<String, Object> getLastTar() {
		return lastTar.get();
	}

	/**
	 * Kept per thread so concurrent copies do not see each other's last records.
	 */
	private static final ThreadLocal<Map<String, Object>> lastSrc = new ThreadLocal<>();
	private static final ThreadLocal<Map<String, Object>> lastTar = new ThreadLocal<>();

}
