/*
 * Background job that syncs the integration objects of one data source and reports its progress.
 * run passes the job itself to MetaSchemaUtil.syncMetaList, so the progress is whatever that sync
 * reports through setTotal and the inc methods. The counters are atomic and total is volatile, so
 * getRealtimeProgress and getJobSummary can read them from another thread while the job runs.
 */
package kd.isc.iscb.platform.core.meta;

import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;

/**
 * 同步一个数据源的集成对象：先登记业务系统的全部元数据名称，再逐个同步其明细。参数为数据源（isc_data_source）的标识。
 */
public class SyncMetaJob implements Job {

	/**
	 * Registers the job type SyncMetaJob, owned by isc_data_source. restore recreates the job from
	 * the stored title and param.
	 */
	public static final JobFactory FACTORY = new JobFactory() {
		@Override
		public String getType() {
			return "SyncMetaJob";
		}

		@Override
		public String getOwnerEntity() {
			return "isc_data_source";
		}

		@Override
		public Job restore(String title, String param) {
			return new SyncMetaJob(title, param);
		}
	};

	private final String title;
	private final String param;
	private volatile int total;
	private final AtomicInteger basics = new AtomicInteger();
	private final AtomicInteger success = new AtomicInteger();
	private final AtomicInteger failed = new AtomicInteger();

	public SyncMetaJob(String title, String param) {
		this.title = title;
		this.param = param;
	}

	/**
	 * The param is passed through D.l and serves both as the data source and as the owner id of
	 * the job.
	 */
	public long getDataSource() {
		return D.l(param);
	}

	@Override
	public long getOwnerId() {
		return getDataSource();
	}

	@Override
	public String getParam() {
		return param;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public void run() {
		MetaSchemaUtil.syncMetaList(this);
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public void incBasics() {
		basics.incrementAndGet();
	}

	public void incSuccess() {
		success.incrementAndGet();
	}

	public void incFailed() {
		failed.incrementAndGet();
	}

	/**
	 * Each object counts twice: once when registered, once when its details are synced.
	 */
	@Override
	public Progress getRealtimeProgress() {
		// Example: total 10, with 10 registered, 6 succeeded and 1 failed, gives 17 done of 20.
		// The 2L keeps the product in long.
		return new Progress(2L * total, basics.get() + success.get() + failed.get(), getJobSummary());
	}

	@Override
	public String getJobSummary() {
		// The counters are read one by one, so while the job is running the summary may mix values
		// taken at slightly different moments.
		return String.format(ResManager.loadKDString("共%1$s个集成对象，已登记%2$s个，同步成功%3$s个，失败%4$s个。", "SyncMetaJob_0",
				"isc-iscb-platform-core", new Object[0]), total, basics.get(), success.get(), failed.get());
	}
}
