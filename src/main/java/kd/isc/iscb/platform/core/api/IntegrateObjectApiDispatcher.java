/*
 * Answers integration-object API calls by querying the object's data source. query opens the
 * connection, picks the object's top-level fields and dispatches on its type: an entity query, a
 * SQL select over a table or view, or a service call. Request entries become equality conditions
 * joined by AND. Rows are read fully into a list before try-with-resources closes the connection,
 * so no reader outlives it.
 */
package kd.isc.iscb.platform.core.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.ServiceUtil;
import kd.isc.iscb.platform.core.dc.e.p.ViewUtil;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.sf.runtime.n.DataRetrieverApplication;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * 集成对象API。
 */
public class IntegrateObjectApiDispatcher {

	/**
	 * Opens the connection of the integration object's data source (group_id); the caller
	 * closes it.
	 */
	public static ConnectionWrapper createConnection(DynamicObject metaSchema) {
		// A missing data source and a link id of 0 both mean that no connection is configured.
		DataSource ds = DataSource.get(D.l(metaSchema.get("group_id")));
		if (ds == null || ds.getDbLink() == 0) {
			throw new IscBizException(String.format(ResManager.loadKDString("集成对象【%s】的数据源不存在或未设置连接。",
					"IntegrateObjectApiDispatcher_0", "isc-iscb-platform-core", new Object[0]), metaSchema.getString("number")));
		}
		return ConnectionManager.getConnection(ds.getDbLink());
	}

	/**
	 * 集成对象API：请求数据的各项为“字段 = 值”的条件（且），返回集成对象各字段的数据行；查询类集成对象以请求数据为参数调用。
	 */
	public static Object query(DynamicObject metaSchema, Map<String, Object> data) {
		try (ConnectionWrapper cn = createConnection(metaSchema)) {
			// The license is checked only for connections that are not free.
			if (!cn.isFree()) {
				IscLicenseUtil.check_PRO_ISCB_License();
			}
			List<String> fields = new ArrayList<String>();
			for (DynamicObject prop : metaSchema.getDynamicObjectCollection("prop_entryentity")) {
				String name = D.s(prop.get("prop_name"));
				// Names containing a dot are skipped, so only top-level properties are selected;
				// null names are skipped too.
				if (name != null && name.indexOf('.') < 0) {
					fields.add(name);
				}
			}
			// An unknown or null type name throws from valueOf rather than reaching the default
			// branch.
			switch (MetaType.valueOf(metaSchema.getString("type"))) {
			case ENTITY:
				return readAll(ConnectionManager.query(cn, metaSchema.getString("full_name"), requires(fields), filter(data),
						Collections.<Map<String, String>> emptyList()));
			case TABLE:
			case VIEW:
				return readAll(querySql(cn, metaSchema, fields, data));
			case QUERY:
				// Query objects take the request data as parameters. A reader result is drained
				// into a list; any other result is returned as is.
				Object result = ServiceUtil.callService(cn, metaSchema, data, null);
				return result instanceof ObjectReader ? readAll((ObjectReader<?>) result) : result;
			default:
				throw new IscBizException(String.format(ResManager.loadKDString("集成对象API不支持【%s】类型的集成对象。",
						"IntegrateObjectApiDispatcher_1", "isc-iscb-platform-core", new Object[0]), metaSchema.getString("type")));
			}
		}
	}

	/**
	 * Builds the field map passed as the requested columns, keeping the order of the property
	 * rows.
	 */
	private static Map<String, Object> requires(List<String> fields) {
		Map<String, Object> requires = new LinkedHashMap<String, Object>();
		for (String f : fields) {
			requires.put(f, 1);
		}
		return requires;
	}

	/**
	 * Each request entry becomes one condition row. For example, {code: "A1"} gives
	 * filter_column=code, filter_compare "=", filter_value "A1" and filter_link AND. An empty
	 * request gives no conditions.
	 */
	private static List<Map<String, Object>> filter(Map<String, Object> data) {
		List<Map<String, Object>> filter = new ArrayList<Map<String, Object>>(data.size());
		for (Map.Entry<String, Object> e : data.entrySet()) {
			Map<String, Object> item = new LinkedHashMap<String, Object>(4);
			item.put("filter_column", e.getKey());
			item.put("filter_compare", "=");
			item.put("filter_value", e.getValue());
			item.put("filter_link", "AND");
			filter.add(item);
		}
		return filter;
	}

	private static ObjectReader<DataRow> querySql(ConnectionWrapper cn, DynamicObject metaSchema, List<String> fields,
			Map<String, Object> data) {
		Schema schema;
		String table;
		// A table is read by its quoted name. A view wraps its SQL as a derived table aliased
		// ISC_SOURCE_VIEW.
		if (MetaType.TABLE.name().equals(metaSchema.getString("type"))) {
			schema = ConnectionManager.getTable(cn, D.s(metaSchema.get("table_name")));
			table = schema.getQuotedName();
		} else {
			schema = ViewUtil.getSchema(metaSchema, cn);
			table = "(" + ViewUtil.getSQL(metaSchema) + ") ISC_SOURCE_VIEW ";
		}
		StringBuilder select = new StringBuilder();
		HashSet<String> bindings = new HashSet<String>();
		for (String f : fields) {
			DataRetrieverApplication.appendColumnFormMasterTable(schema, select, bindings, f);
		}
		StringBuilder where = new StringBuilder();
		List<Object> values = new ArrayList<Object>(data.size());
		List<Integer> types = new ArrayList<Integer>(data.size());
		for (Map.Entry<String, Object> e : data.entrySet()) {
			// Request keys are looked up as schema columns. Each key adds a placeholder, its value
			// converted by the column, and its SQL type at the same position. For example, keys A
			// and B give "A = ? AND B = ?" with two values and two types.
			Column c = schema.getField(e.getKey());
			where.append(where.length() > 0 ? " AND " : "").append(c.getBinding()).append(" = ?");
			values.add(c.toSqlParam(e.getValue()));
			types.add(c.getSqlType());
		}
		return cn.executeQuery(DataRetrieverApplication.getSqlStr(select.toString(), where.toString(), "", table), values, types);
	}

	private static List<Object> readAll(ObjectReader<?> reader) {
		List<Object> rows = new ArrayList<Object>();
		try {
			// Reads until read() returns null. DataRow rows are turned into maps, so the result no
			// longer depends on the open reader.
			for (Object row = reader.read(); row != null; row = reader.read()) {
				rows.add(row instanceof DataRow ? ((DataRow) row).toMap() : row);
			}
		} finally {
			// The reader is closed even when reading fails, before query closes the connection
			// itself.
			reader.close();
		}
		return rows;
	}
}
