/*
 * Global, swappable source of Logger instances, held in an AtomicReference so that replacing it is
 * atomic and visible to all threads.
 */
package kd.isc.iscb.util.script.misc.log;

import java.util.concurrent.atomic.AtomicReference;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 脚本日志的来源；产品在启动时设置自己的实现，之前使用宿主日志。
 */
public abstract class LoggerFactory {

	/**
	 * The default factory wraps the host Log and prefixes each message with "source: ". Every
	 * logger it returns uses the category of LoggerFactory itself, not that of the source.
	 */
	public static final AtomicReference<LoggerFactory> REF = new AtomicReference<LoggerFactory>(new LoggerFactory() {

		@Override
		public Logger getLogger(final String source) {
			final Log log = LogFactory.getLog(LoggerFactory.class);
			return new Logger() {

				@Override
				public void info(String msg) {
					log.info(source + ": " + msg);
				}

				@Override
				public void error(String msg, Throwable e) {
					log.error(source + ": " + msg, e);
				}
			};
		}
	});

	public abstract Logger getLogger(String source);

	/**
	 * The Class overload uses the fully qualified class name as the source text.
	 */
	public Logger getLogger(Class<?> source) {
		return getLogger(source.getName());
	}
}
