/*
 * A flow node that reads one variable and turns it into a collection of rows. Each row is
 * projected onto the configured fields, and the rows are published through MQUtil in chunks of
 * batchSize. A chunk is sent as soon as it is full and the remainder is sent at the end, so n rows
 * take ceil(n / batchSize) publish calls.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dc.mq.MQUtil;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;

/**
 * MQ 发布节点：把变量中的数据（一条或多条）按发布字段取出，分批发布到发布主题。
 */
public class MessagePublisherApplication implements Application {
	private final Resource topic;
	private final String var;
	private final DynamicObject metaschema;
	private final int batchSize;
	private final List<Map<String, Object>> fields;

	/**
	 * @param fields 发布字段（entryentity_field），每项的 field 为数据中的字段；为空时发布整条数据
	 */
	public MessagePublisherApplication(Resource topic, String var, DynamicObject metaschema, int batchSize,
			List<Map<String, Object>> fields) {
		this.topic = topic;
		this.var = var;
		this.metaschema = metaschema;
		// The size is clamped to at least 1; a negative size would make new ArrayList(batchSize)
		// throw.
		this.batchSize = Math.max(batchSize, 1);
		this.fields = fields;
	}

	@Override
	public void compile(VariableScope scope) {
	}

	@SuppressWarnings("unchecked")
	@Override
	public void invoke(Execution e) {
		Object value = e.get(var);
		// A collection is used as it is, null publishes nothing, and any other value is one row;
		// each element must be a Map, or the cast in select fails.
		Collection<Object> rows = value instanceof Collection ? (Collection<Object>) value
				: value == null ? Collections.emptyList() : Collections.singletonList(value);
		DynamicObject pubTopic = topic.getDynamicObject();
		List<Map<String, Object>> batch = new ArrayList<Map<String, Object>>(batchSize);
		for (Object row : rows) {
			batch.add(select((Map<String, Object>) row));
			// Example: 5 rows with batchSize 2 are published as 2, then 2, then 1 after the loop.
			if (batch.size() >= batchSize) {
				MQUtil.publish(pubTopic, metaschema, batch);
				// A new list is created instead of calling clear(), so the list already handed to
				// MQUtil is never changed afterwards.
				batch = new ArrayList<Map<String, Object>>(batchSize);
			}
		}
		if (!batch.isEmpty()) {
			MQUtil.publish(pubTopic, metaschema, batch);
		}
	}

	private Map<String, Object> select(Map<String, Object> row) {
		// Without configured fields, the original row map is published unchanged.
		if (fields == null || fields.isEmpty()) {
			return row;
		}
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		for (Map<String, Object> f : fields) {
			String name = D.s(f.get("field"));
			// A field missing from the row is published with a null value, and the output keeps
			// the configured field order.
			data.put(name, row.get(name));
		}
		return data;
	}
}
