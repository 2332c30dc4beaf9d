/*
 * Value conversion rule that resolves a source string. It looks in the rule's own value pairs
 * first and then, when a target data schema is set, queries the target data. For ENTITY schemas
 * the lookup reads one row through ConnectionManager.query with an equality filter on match_field.
 * Other schemas use a parameterized SQL SELECT on the schema's table. The target connection can be
 * given at construction; otherwise it is opened on the first lookup from the schema's data source
 * and reused after that.
 */
package kd.isc.iscb.platform.core.vc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.meta.MetaUtil;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * A rule first looks the value up in its own value pairs (mapping_entryentity: src_value →
 * tar_value), then, when a target object is set, in the target data: the row whose match_field
 * equals the value gives its result_field (the target primary key when none is set).
 */
class LookupValueConversionRule implements ValueConversionRule {

	private final DynamicObject cfg;
	private final ConnectionWrapper srcCn;
	/**
	 * Not final, because getLookupConnection fills it in when the constructor got null.
	 */
	private ConnectionWrapper tarCn;

	LookupValueConversionRule(DynamicObject cfg, ConnectionWrapper srcCn, ConnectionWrapper tarCn) {
		this.cfg = cfg;
		this.srcCn = srcCn;
		this.tarCn = tarCn;
	}

	@Override
	public DynamicObject getRuleConfig() {
		return cfg;
	}

	@Override
	public ConnectionWrapper getSourceConnection() {
		return srcCn;
	}

	@Override
	public ConnectionWrapper getTargetConnection() {
		return tarCn;
	}

	@Override
	public Object cast(String src) {
		// A null source never matches and converts to null.
		if (src == null) {
			return null;
		}
		DynamicObjectCollection pairs = cfg.getDynamicObjectCollection("mapping_entryentity");
		if (pairs != null) {
			for (DynamicObject p : pairs) {
				// The first pair whose src_value equals the source wins. A pair wins over the
				// target lookup even when its tar_value is null.
				if (src.equals(D.s(p.get("src_value")))) {
					return p.get("tar_value");
				}
			}
		}
		DynamicObject target = cfg.getDynamicObject("target_data_schema");
		if (target == null) {
			// With no matching pair and no target schema, the result is null.
			return null;
		}
		return lookup(MetaDataSchema.get(D.l(target.getPkValue())), src);
	}

	private Object lookup(DynamicObject meta, String src) {
		String match = D.s(cfg.get("match_field"));
		String result = D.s(cfg.get("result_field"));
		if (result == null) {
			// Without a result_field the row's primary key is returned. For example, match_field
			// code with source A001 gives the id of the row whose code is A001.
			result = MetaUtil.getPrimaryKey(meta);
		}
		ConnectionWrapper cn = getLookupConnection(meta);
		if ("ENTITY".equals(meta.getString("type"))) {
			// The query asks only for the result column.
			Map<String, Object> requires = new HashMap<String, Object>(2);
			requires.put(result, 1);
			Map<String, Object> filter = new HashMap<String, Object>(4);
			filter.put("filter_column", match);
			filter.put("filter_compare", "=");
			filter.put("filter_value", src);
			List<Map<String, Object>> filters = new ArrayList<Map<String, Object>>(1);
			filters.add(filter);
			ObjectReader<Map<String, Object>> reader = ConnectionManager.query(cn, meta.getString("full_name"),
					requires, filters, null);
			try {
				// Only the first row is read, and any further matches are ignored. No row gives
				// null.
				Map<String, Object> row = reader.read();
				return row == null ? null : row.get(result);
			} finally {
				reader.close();
			}
		}
		Table table = ConnectionManager.getTable(cn, meta.getString("table_name"));
		Column m = table.getField(match);
		Column r = table.getField(result);
		// Only src is bound as a parameter. The column and table names come from the schema's
		// table metadata.
		String sql = "SELECT " + r.getBinding() + " FROM " + table.getQuotedName() + " WHERE " + m.getBinding() + "=?";
		// src is converted by the match column's toSqlParam and bound with that column's SQL type.
		ObjectReader<DataRow> reader = cn.executeQuery(sql, Collections.singletonList(m.toSqlParam(src)),
				Collections.singletonList(m.getSqlType()));
		try {
			DataRow row = reader.read();
			return row == null ? null : row.getValue(r.getName());
		} finally {
			reader.close();
		}
	}

	/**
	 * synchronized so that concurrent casts open the connection only once. The group_id of the
	 * first schema seen names the data source, and that connection then serves every later lookup.
	 */
	private synchronized ConnectionWrapper getLookupConnection(DynamicObject meta) {
		if (tarCn == null) {
			long dataSource = D.l(meta.get("group_id"));
			tarCn = ConnectionManager.getConnection(DataSource.get(dataSource).getDbLink());
		}
		return tarCn;
	}

	@Override
	public boolean useDbCache() {
		return D.x(cfg.get("use_db_cache"));
	}

	@Override
	public boolean useRedisCache() {
		return D.x(cfg.get("use_redis_cache"));
	}
}
