// Stand-in for the host platform's logger: writes through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
	private final Logger logger;

	Log(String name) {
		this.logger = Logger.getLogger(name);
	}

	public void info(String msg) {
		logger.log(Level.INFO, msg);
	}

	public void warn(String msg) {
		logger.log(Level.WARNING, msg);
	}

	public void warn(Throwable e) {
		logger.log(Level.WARNING, String.valueOf(e), e);
	}

	public void warn(String msg, Throwable e) {
		logger.log(Level.WARNING, msg, e);
	}

	public void error(String msg) {
		logger.log(Level.SEVERE, msg);
	}

	public void error(Throwable e) {
		logger.log(Level.SEVERE, String.valueOf(e), e);
	}

	public void error(String msg, Throwable e) {
		logger.log(Level.SEVERE, msg, e);
	}
}
