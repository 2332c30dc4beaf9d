/*
 * Job factory for DataCopyJob. It restores jobs from their title and JSON parameter string. It
 * also updates the isc_data_copy_execution row that owns a job when that job is cancelled or
 * fails.
 */
package kd.isc.iscb.platform.core.dc;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

class DataCopyJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "DataCopyJob";
	}
	
	@Override
	public Job restore(String title, String param) {
		@SuppressWarnings("unchecked")
		Map<String, Object> params = (Map<String, Object>) Json.toObject(param);
		return new DataCopyJob(title, params);
	}
	
	@Override
	public String getOwnerEntity() {
		return "isc_data_copy_execution";
	}

	@Override
	public void cancel(long jobOwnerId) {
		// Only rows still in C or W move to X, so cancelling an execution in any other state
		// changes nothing. The current request user is recorded as modifier.
		String sql = "UPDATE t_isc_data_copy_execution SET fstate='X', fmodifytime=?,fmodifierid=? WHERE fstate IN('C','W') AND fid=?";
		Connection cn = TX.getConnection("ISCB", false);
		try {
			Timestamp now = new Timestamp(System.currentTimeMillis());
			long user = RequestContext.get().getCurrUserId();
			DbUtil.executeUpdate(cn, sql, D.asList(new Object[]{now, user, jobOwnerId}), D.asList(new Integer[]{Types.TIMESTAMP, Types.BIGINT, Types.BIGINT}));
		} finally {
			DbUtil.close(cn, true);
		}
	}
	
	@Override
	public void onError(long executionId, Throwable e) {
		// The error is saved before the state update. Rows in C or W become F, while a row in any
		// other state, such as R, keeps its state.
		DataCopyThread.saveError(e, executionId, null);
		
		String sql = "UPDATE t_isc_data_copy_execution SET fstate='F', fmodifytime=? WHERE fstate IN('C','W') AND fid=?";
		Connection cn = TX.__getAloneConnection("ISCB", false, "t_isc_data_copy_execution");
		try {
			Timestamp now = new Timestamp(System.currentTimeMillis());
			DbUtil.executeUpdate(cn, sql, D.asList(new Object[]{now, executionId}), D.asList(new Integer[]{Types.TIMESTAMP, Types.BIGINT}));
		} finally {
			DbUtil.close(cn, true);
		}
	}
	
}
