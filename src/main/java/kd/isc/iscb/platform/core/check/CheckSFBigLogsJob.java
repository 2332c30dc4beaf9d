/*
 * Counts the rows of T_ISC_SF_PROC_LOG in one pass of run and reports through getJobSummary
 * whether the count exceeds a limit. The limit comes from the job parameter. run writes the count
 * into a volatile field that the summary reads, so until the query has finished the summary falls
 * back to the superclass text.
 */
package kd.isc.iscb.platform.core.check;

import java.sql.Connection;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.solution.AbstractSimpleJob;
import kd.isc.iscb.platform.core.solution.SimpleJobFactory;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 检查服务流程日志是否过大：统计服务流程日志表（T_ISC_SF_PROC_LOG）的行数，超过上限（参数，默认100万）时提示清理。
 */
public class CheckSFBigLogsJob extends AbstractSimpleJob {

	public static final JobFactory FACTORY = new SimpleJobFactory("CheckSFBigLogsJob", CheckSFBigLogsJob::new);

	/**
	 * Used whenever the parameter does not convert to a positive number, for example "0" or "-5".
	 */
	private static final long DEFAULT_LIMIT = 1000000L;

	/**
	 * A value of -1 means not counted yet. The field is volatile so a summary built on another
	 * thread sees the value run wrote.
	 */
	private volatile long count = -1;

	public CheckSFBigLogsJob(String title, String param) {
		super(title, param);
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	private long getLimit() {
		long limit = D.l(getParam());
		return limit > 0 ? limit : DEFAULT_LIMIT;
	}

	@Override
	public void run() {
		// total is set before the query, but success is set only after it. If the query throws,
		// success stays unset and count keeps -1.
		total = 1;
		Connection cn = TX.getConnection("ISCB", true);
		try {
			count = D.l(DbUtil.executeScalar(cn, "SELECT COUNT(1) FROM T_ISC_SF_PROC_LOG"));
		} finally {
			DbUtil.close(cn);
		}
		success.set(1);
	}

	@Override
	public String getJobSummary() {
		if (count < 0) {
			return super.getJobSummary();
		}
		// The comparison is strict: with a limit of 1000000, a count of 1000000 reports no
		// cleanup, while 1000001 asks for cleanup.
		if (count > getLimit()) {
			return String.format(ResManager.loadKDString("服务流程日志共%1$s行，超过%2$s行，请清理服务流程日志。", "CheckSFBigLogsJob_1",
					"isc-iscb-platform-core", new Object[0]), count, getLimit());
		}
		return String.format(ResManager.loadKDString("服务流程日志共%s行，无需清理。", "CheckSFBigLogsJob_0", "isc-iscb-platform-core",
				new Object[0]), count);
	}
}
