/*
 * Sends script log lines to the platform log of this class, at info level and at error level with
 * the exception.
 */
package kd.isc.iscb.platform.core.dc;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.script.misc.log.Logger;

/**
 * Where the scripts of this platform write their log lines.
 */
public class IscScriptLogger implements Logger {

	private static final Log LOG = LogFactory.getLog(IscScriptLogger.class);

	@Override
	public void info(String msg) {
		LOG.info(msg);
	}

	@Override
	public void error(String msg, Throwable e) {
		LOG.error(msg, e);
	}
}
