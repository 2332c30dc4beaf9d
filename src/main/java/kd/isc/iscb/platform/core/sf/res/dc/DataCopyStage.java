/*
 * Base for schema stage functions. It holds the schema id, builds a DataCopyParam from the schema
 * loaded by that id on each call, and normalises the first argument into rows.
 */
package kd.isc.iscb.platform.core.sf.res.dc;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 集成方案的一个阶段（读取、转换、写入），在脚本中以 方案别名.pull/convert/push(...) 调用。
 */
abstract class DataCopyStage implements NativeFunction {
	private final long schemaId;

	DataCopyStage(long schemaId) {
		this.schemaId = schemaId;
	}

	/**
	 * @param filterParams 过滤参数，可为空
	 */
	DataCopyParam param(Map<String, Object> filterParams) {
		DynamicObject schema = DataCopySchema.get(schemaId);
		return filterParams == null ? new DataCopyParam(schema) : new DataCopyParam(schema, filterParams);
	}

	/**
	 * 参数中的数据：一条（Map）或多条
	 */
	@SuppressWarnings("unchecked")
	static Collection<Map<String, Object>> rows(Object[] args) {
		Object data = args.length == 0 ? null : args[0];
		// A single Map becomes one row, and null or no argument gives no rows. Anything else must
		// be a List, or the cast throws ClassCastException.
		if (data instanceof Map) {
			return Collections.singletonList((Map<String, Object>) data);
		}
		return data == null ? Collections.<Map<String, Object>>emptyList() : (List<Map<String, Object>>) data;
	}
}
