/*
 * A generic JobFactory that pairs a type name with a constructor reference, so each job class only
 * needs one static instance. restore applies that function to the stored title and parameter.
 */
package kd.isc.iscb.platform.core.solution;

import java.util.function.BiFunction;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

/**
 * 作业工厂：类型标识加按（标题, 参数）还原作业的构造方法。
 */
public class SimpleJobFactory implements JobFactory {

	private final String type;
	private final BiFunction<String, String, Job> restorer;

	public SimpleJobFactory(String type, BiFunction<String, String, Job> restorer) {
		this.type = type;
		this.restorer = restorer;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public Job restore(String title, String param) {
		return restorer.apply(title, param);
	}
}
