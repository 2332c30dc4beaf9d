/*
 * One-off job that reads a JSON array of table rules from its parameter and stores each rule
 * through SelfTableACL.save. It then clears that ACL cache for the current account so later checks
 * see the new rules. The factory rebuilds the job from the stored parameter alone and ignores the
 * type argument.
 */
package kd.isc.iscb.platform.core.license;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.self.SelfTableACL;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * 一次性作业：把参数中给出的本地白名单（表名、允许的操作、业务领域）导入当前连接的表权限白名单。
 * 参数形如：[{"table":"T_X","operations":["SELECT"],"biz_domain":"isc"}]
 */
public class ImportWhiteListFromLocalOnceJob implements Job {

	public static final JobFactory FACTORY = new JobFactory() {
		@Override
		public String getType() {
			return "ImportWhiteListFromLocalOnce";
		}

		@Override
		public Job restore(String type, String param) {
			return new ImportWhiteListFromLocalOnceJob(param);
		}
	};

	private final String param;

	public ImportWhiteListFromLocalOnceJob(String param) {
		this.param = param;
	}

	@Override
	public String getParam() {
		return param;
	}

	@Override
	public String getTitle() {
		return ResManager.loadKDString("导入本地白名单", "ImportWhiteListFromLocalOnceJob_0", "isc-iscb-platform-core", new Object[0]);
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void run() {
		// A parameter that is not a JSON array fails here with ClassCastException; an empty array
		// saves nothing but still clears the cache.
		List<Map<String, Object>> items = (List<Map<String, Object>>) Json.toObject(param);
		for (Map<String, Object> item : items) {
			SelfTableACL.save(D.s(item.get("table")), (List<String>) item.get("operations"), D.s(item.get("biz_domain")));
		}
		// Runs after all saves, so the cache is cleared once per run.
		SelfTableACL.clearCache(RequestContext.get().getAccountId());
	}
}
