/*
 * Both methods run per row and share getSourceId, which yields a key only when the scheme sets
 * record_oid_mappings and the source has a primary key. The runner calls restoreFromOidMapping
 * before a row is written, to fill an empty target primary key from t_isc_dc_oid_mapping. After a
 * successful write it calls saveOidMapping to store the "$id" the writer set. Each call takes its
 * own ISCB connection and closes it in finally.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.sql.Connection;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**
 * Source id → target id of the rows written by a scheme that records its id mappings, so that a
 * later copy of the same source row updates its target row instead of adding another.
 */
public class DataCopyOidLookup {

	public static void restoreFromOidMapping(DataCopyParam param, Map<String, Object> src, Map<String, Object> tar) {
		String key = getSourceId(param, src);
		String tarPk = param.getTargetPrimaryKey();
		// A target key set by the mapping is kept; the lookup only fills an empty one.
		if (key == null || tarPk == null || tar.get(tarPk) != null) {
			return;
		}
		Connection cn = TX.getConnection("ISCB", true);
		try {
			Object id = DbUtil.executeScalar(cn,
					"SELECT ftarget_id FROM t_isc_dc_oid_mapping WHERE fschema_id=? AND fsource_id=?",
					Arrays.asList(D.l(param.getSchema().getPkValue()), key), Arrays.asList(Types.BIGINT, Types.VARCHAR));
			if (id != null) {
				tar.put(tarPk, id);
			}
		} finally {
			DbUtil.close(cn);
		}
	}

	/**
	 * Keeps the target id ("$id") the writer gave the row.
	 */
	static void saveOidMapping(DataCopyParam param, Map<String, Object> src, Map<String, Object> tar) {
		String key = getSourceId(param, src);
		Object id = tar.get("$id");
		if (key == null || id == null) {
			return;
		}
		Connection cn = TX.getConnection("ISCB", false);
		try {
			List<Object> values = Arrays.asList(D.s(id), D.l(param.getSchema().getPkValue()), key);
			List<Integer> types = Arrays.asList(Types.VARCHAR, Types.BIGINT, Types.VARCHAR);
			// Update first and insert only when no row matched, so each scheme and source id keeps
			// one row. The same values serve both statements because their placeholders take the
			// same column order.
			if (DbUtil.executeUpdate(cn, "UPDATE t_isc_dc_oid_mapping SET ftarget_id=? WHERE fschema_id=? AND fsource_id=?", values, types) == 0) {
				DbUtil.executeUpdate(cn, "INSERT INTO t_isc_dc_oid_mapping (ftarget_id, fschema_id, fsource_id) VALUES (?, ?, ?)", values, types);
			}
		} finally {
			DbUtil.close(cn, true);
		}
	}

	private static String getSourceId(DataCopyParam param, Map<String, Object> src) {
		String pk = param.getSourcePrimaryKey();
		// Null here turns both public methods into no-ops.
		if (pk == null || !D.x(param.getSchema().get("record_oid_mappings"))) {
			return null;
		}
		return D.s(src.get(pk));
	}
}
