/*
 * Job factory for type SF_PROCESS_TERMINATE; it restores jobs through the ProcessTerminateJob
 * constructor.
 */
package kd.isc.iscb.platform.core.sf.runtime;

class ProcessTerminateJobFactory extends ProcessJobFactory {
	ProcessTerminateJobFactory() {
		super("SF_PROCESS_TERMINATE", ProcessTerminateJob::new);
	}
}
