/*
 * Records source-to-target value pairs for one value conversion rule. run reads the rule id and
 * the mappings list from the job parameter, registers each pair through MappingDataUtil, and
 * reports its progress through total and success.
 */
package kd.isc.iscb.platform.core.syndata;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.solution.AbstractSimpleJob;
import kd.isc.iscb.platform.core.solution.SimpleJobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.util.MappingDataUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 记录映射数据：把一组源值与目标值的对应登记到值转换规则的映射数据中。
 * 参数 {"rule": 值转换规则标识, "mappings": [{"source": 源值, "target": 目标值}]}。
 */
public class MapDataJob extends AbstractSimpleJob {

	public static final JobFactory FACTORY = new SimpleJobFactory("MapDataJob", MapDataJob::new);

	public MapDataJob(String title, String param) {
		super(title, param);
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		Map<String, Object> param = getParamMap();
		long ruleId = D.l(param.get("rule"));
		List<Map<String, Object>> mappings = (List<Map<String, Object>>) param.get("mappings");
		// total is the pair count, so progress reads as success out of total. A missing mappings
		// list throws here.
		total = mappings.size();
		for (Map<String, Object> m : mappings) {
			// Checked before each pair. A cancel stops the job between pairs, and pairs already
			// recorded stay recorded.
			SignalManager.checkCancelSignal();
			MappingDataUtil.recordMapppingValue(ruleId, D.s(m.get("source")), D.s(m.get("target")));
			// Counted only after the pair has been recorded. An exception leaves success below
			// total.
			success.incrementAndGet();
		}
	}
}
