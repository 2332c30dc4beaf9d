// Stand-in for the host platform's logger: writes through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
	private final Logger logger;

	Log(String name) {
		this.logger = Logger.getLogger(name);
	}

	/**
	 * Logged at FINE, which the default java.util.logging setup does not print unless its level is
	 * lowered.
	 */
	public void debug(String msg) {
		logger.log(Level.FINE, msg);
	}

	public void info(String msg) {
		logger.log(Level.INFO, msg);
	}

	/** The message with each "{}" replaced by the next argument; arguments left over follow it. */
	public void info(String msg, Object... args) {
		StringBuilder s = new StringBuilder();
		int from = 0;
		int i = 0;
		for (int at; i < args.length && (at = msg.indexOf("{}", from)) >= 0; i++, from = at + 2) {
			s.append(msg, from, at).append(args[i]);
		}
		s.append(msg.substring(from));
		for (; i < args.length; i++) {
			s.append(' ').append(args[i]);
		}
		logger.log(Level.INFO, s.toString());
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
