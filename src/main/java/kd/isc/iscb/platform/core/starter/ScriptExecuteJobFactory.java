/*
 * Rebuilds a ScriptExecuteJob under type ScriptExecute, using the stored param directly as the
 * script text.
 */
package kd.isc.iscb.platform.core.starter;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public class ScriptExecuteJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "ScriptExecute";
	}

	@Override
	public Job restore(String title, String param) {
		return new ScriptExecuteJob(title, param);
	}

}
