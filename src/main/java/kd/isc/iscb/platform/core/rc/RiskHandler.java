/*
 * Contract for one risk check. check lists the risky resources, and calcRiskInfo turns the counts
 * into a conclusion. The defaults supply the parameters of a detail view, the detail type and a
 * SQL helper that builds results.
 */
package kd.isc.iscb.platform.core.rc;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 一个风险项的检测：check找出有风险的资源，calcRiskInfo按资源总数与风险数给出结论。
 */
public interface RiskHandler {

	List<CheckResult> check(RiskItem riskItem);

	RiskInfo calcRiskInfo(int totalCount, int riskCount);

	/**
	 * 查看明细时打开的界面参数；没有明细界面时为空。
	 */
	default Map<String, Object> getViewDetailParams(String id) {
		return Collections.emptyMap();
	}

	default String getDetailType() {
		return "showView";
	}

	/**
	 * 执行返回fid、fnumber、fname三列的查询，每行为一个有风险的资源。
	 */
	default List<CheckResult> query(String sql, RiskItem riskItem) {
		// Takes a connection of the ISCB route and closes it in finally, so the connection is
		// released whether the query succeeds or throws.
		Connection cn = TX.getConnection("ISCB", true);
		try {
			List<CheckResult> results = new ArrayList<>();
			for (DataRow row : DbUtil.executeList(cn, sql, Collections.emptyList(), Collections.emptyList())) {
				// Columns are read by exact name and any other columns are ignored. An empty
				// result gives an empty list.
				results.add(new CheckResult(riskItem, D.l(row.get("fid")), D.s(row.get("fnumber")), D.s(row.get("fname"))));
			}
			return results;
		} finally {
			DbUtil.close(cn);
		}
	}
}
