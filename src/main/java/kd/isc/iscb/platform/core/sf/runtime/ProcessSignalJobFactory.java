/*
 * Job factory for type SF_PROCESS_SIGNAL; it restores jobs through the ProcessSignalJob
 * constructor.
 */
package kd.isc.iscb.platform.core.sf.runtime;

class ProcessSignalJobFactory extends ProcessJobFactory {
	ProcessSignalJobFactory() {
		super("SF_PROCESS_SIGNAL", ProcessSignalJob::new);
	}
}
