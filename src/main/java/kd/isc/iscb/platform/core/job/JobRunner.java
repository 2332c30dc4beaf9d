/*
 * Consumes queue messages and runs one job per message. The body map carries id, type, title and
 * param; the job is rebuilt through its factory, set to RUNNING, and executed inside a trace,
 * wrapped in progress registration and cancel-signal registration around runX. The returned
 * Returns then handles the outcome, any error marks the job failed, and the message is
 * acknowledged in every case.
 */
package kd.isc.iscb.platform.core.job;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.util.ThreadLocals;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.trace.TraceTask;

public class JobRunner implements MessageConsumer {

	@Override
	public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
		@SuppressWarnings("unchecked")
		Map<String, Object> args = (Map<String, Object>) body;
		long id = D.l(args.get(ID));
		try {
			Job job = restoreJob(args);
			doJob(id, job);
		} catch (Throwable e) {
			handleError(id, e, args);
		} finally {
			// Acking in finally means a failed job is not redelivered; thread locals are cleared
			// before the consumer thread takes its next message.
			acker.ack(messageId);
			ThreadLocals.release();
		}
	}

	static void handleError(long id, Throwable e, Map<String, Object> args) {
		try {
			// A false result is only logged; if the call throws, that error is attached to the
			// original as suppressed.
			if (!JobState.setFailedOnRunning(id, e)) {
				logger.warn("isc_job_runner_is_done_but_failed_to_release, args=" + args, e);
			}
		} catch (Throwable e1) {
			e.addSuppressed(e1);
			logger.warn("isc_job_runner_failed, args=" + args, e);
		}
	}

	static void doJob(final long id, final Job job) {
		// When setRunning returns false, the job is skipped.
		if (JobState.setRunning(id)) {
			TraceStack.traceJob(id, job.getTitle(), new TraceTask() {
				public void run() {
					innerExecute(id, job);
				}
			});
		}
	}

	private static void innerExecute(long id, Job job) {
		JobProgress.regRunning(id, job);
		try {
			Job.Returns returns = run(job, String.valueOf(id));
			returns.postHandle(id, job);
		} finally {
			JobProgress.unregRunning(id);
		}
	}

	private static Job.Returns run(Job job, String jobId) {
		// Registering under the job id lets cancel reach this job through sendCancelSignal while
		// runX is running.
		SignalManager.registerTask(jobId);
		try {
			return job.runX();
		} finally {
			SignalManager.unregisterTask(jobId);
		}
	}

	static void cancel(long jobId) {
		SignalManager.sendCancelSignal(String.valueOf(jobId));
	}

	@SuppressWarnings({ "rawtypes" })
	private Job restoreJob(Map<String, Object> args) {
		String type = (String) args.get(TYPE);
		JobFactory factory = JobEngine.getFactory(type);
		String param = (String) args.get(PARAM);
		String title = (String) args.get(TITLE);
		return factory.restore(title, param);
	}

	static final String ID = "id";
	static final String TYPE = "type";
	static final String TITLE = "title";
	static final String PARAM = "param";
	private static Log logger = LogFactory.getLog(JobRunner.class);

}
