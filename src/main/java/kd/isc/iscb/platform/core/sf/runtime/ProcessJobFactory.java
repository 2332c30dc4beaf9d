/*
 * Shared factory for process jobs. Each job class creates one with its type name and its (title,
 * params) constructor. restore parses the stored JSON into a map and passes it to that
 * constructor, and every such job belongs to isc_sf_proc_inst records.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.Map;
import java.util.function.BiFunction;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.util.misc.Json;

/**
 * 流程实例作业的工厂：按类型名从作业参数（getParam 写出的 JSON）恢复作业。
 */
class ProcessJobFactory extends AbstractProcessJobFactory {
	private final String type;
	private final BiFunction<String, Map<String, Object>, Job> restorer;

	ProcessJobFactory(String type, BiFunction<String, Map<String, Object>, Job> restorer) {
		this.type = type;
		this.restorer = restorer;
	}

	@Override
	public String getType() {
		return type;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Job restore(String title, String param) {
		return restorer.apply(title, (Map<String, Object>) Json.toObject(param));
	}

	@Override
	public String getOwnerEntity() {
		return "isc_sf_proc_inst";
	}
}
