/*
 * Minimal sink for script log lines: plain info messages and errors that carry a cause.
 */
package kd.isc.iscb.util.script.misc.log;

/**
 * 脚本运行日志的输出端。
 */
public interface Logger {

	void info(String msg);

	void error(String msg, Throwable e);
}
