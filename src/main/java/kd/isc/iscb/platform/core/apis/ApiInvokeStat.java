/*
 * Keeps one statistics row per API, updated after every call through IscApicUtil.invokeEnd.
 */
package kd.isc.iscb.platform.core.apis;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 每个集成API的调用统计（t_iscb_apic_invoke_stat）：调用次数、失败次数和最后调用时间。
 */
public class ApiInvokeStat {

	private static final String UPDATE = "UPDATE t_iscb_apic_invoke_stat SET ftotal_count = ftotal_count + 1, "
			+ "ferror_count = ferror_count + ?, flast_invoke_time = ? WHERE fid = ?";
	private static final String INSERT = "INSERT INTO t_iscb_apic_invoke_stat(fid, fapi_type, ftotal_count, ferror_count, flast_invoke_time) "
			+ "VALUES(?, ?, 1, ?, ?)";

	public static void createOrUpdateInvokeStat(DynamicObject api, boolean isErr) {
		long apiId = D.l(api.getPkValue());
		int error = isErr ? 1 : 0;
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Uses an ISCB connection, which the finally block always closes, even when a statement
		// throws.
		Connection cn = TX.getConnection("ISCB", false);
		try {
			List<Object> params = Arrays.asList(error, now, apiId);
			List<Integer> types = Arrays.asList(Types.INTEGER, Types.TIMESTAMP, Types.BIGINT);
			// The update is tried first, and a row is inserted only when the update touched none.
			// The first call of an API therefore creates its row with total 1 and error 0 or 1.
			if (DbUtil.executeUpdate(cn, UPDATE, params, types) == 0) {
				DbUtil.executeUpdate(cn, INSERT, Arrays.asList(apiId, api.getDataEntityType().getName(), error, now),
						Arrays.asList(Types.BIGINT, Types.VARCHAR, Types.INTEGER, Types.TIMESTAMP));
			}
		} finally {
			DbUtil.close(cn, true);
		}
	}
}
