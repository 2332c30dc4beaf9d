/*
 * JobFactory for DataCompJob. It restores a DataCompThread from the execution id kept as the job
 * parameter, and on cancel or error marks the execution row X or F.
 */
package kd.isc.iscb.platform.core.datacomp.factory;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;

import kd.isc.iscb.platform.core.datacomp.DataCompThread;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.db.DbUtil;

/**
 * Restores a comparison job from its execution id.
 */
public class DataCompFactory implements JobFactory {

	@Override
	public String getType() {
		return "DataCompJob";
	}

	@Override
	public Job restore(String title, String param) {
		// The param must be the decimal execution id; anything else makes parseLong throw.
		return new DataCompThread(Long.parseLong(param), title);
	}

	@Override
	public String getOwnerEntity() {
		return "isc_data_comp_exe";
	}

	@Override
	public void cancel(long executionId) {
		setState(executionId, "X");
	}

	@Override
	public void onError(long executionId, Throwable e) {
		setState(executionId, "F");
	}

	private static void setState(long executionId, String state) {
		// Only rows still in C or W change, so a run that has already started or ended keeps its
		// state.
		String sql = "UPDATE t_isc_data_comp_exe SET fstate=?, fmodifytime=? WHERE fstate IN('C','W') AND fid=?";
		DbUtil.executeUpdate("ISCB", sql, Arrays.asList(state, new Timestamp(System.currentTimeMillis()), executionId),
				Arrays.asList(Types.VARCHAR, Types.TIMESTAMP, Types.BIGINT));
	}
}
