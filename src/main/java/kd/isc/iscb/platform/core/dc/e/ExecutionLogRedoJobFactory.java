/*
 * Turns a log redo job into text and back. getParam stores the list of log ids as JSON, and
 * restore parses that text into a list and builds the job from it, so the two must keep the same
 * format.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.List;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.misc.Json;

/**
 * Restores a log redo job from the JSON list of its log ids.
 */
public class ExecutionLogRedoJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "ExecutionLogRedoJob";
	}

	@SuppressWarnings("unchecked")
	@Override
	public Job restore(String title, String param) {
		return new ExecutionLogRedoJob((List<Object>) Json.toObject(param));
	}

	public static String getParam(List<Object> ids) {
		return Json.toString(ids);
	}
}
