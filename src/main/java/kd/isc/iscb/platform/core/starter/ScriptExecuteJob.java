/*
 * Holds a script's source and a title as a job, and runs it by compiling and evaluating the
 * script. The job's param is the raw script text, which ScriptExecuteJobFactory uses to rebuild
 * the job.
 */
package kd.isc.iscb.platform.core.starter;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.script.Script;

public class ScriptExecuteJob implements Job {
	public static final JobFactory FACTORY = new ScriptExecuteJobFactory();

	private String script;
	private String title;

	public ScriptExecuteJob(String title, String script) {
		this.script = script;
		this.title = title;
	}

	@Override
	public String getParam() {
		return script;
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
	  // The script is compiled again on each run. Compile and evaluation errors are not caught
	  // here.
	  Script.compile(script).eval();
	}
}
