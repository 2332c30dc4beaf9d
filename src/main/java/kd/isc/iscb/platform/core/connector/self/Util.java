/*
 * Tells connector worker threads from other threads purely by the current thread's name prefix.
 */
package kd.isc.iscb.platform.core.connector.self;

/**
 * 连接器线程的判断。
 */
public class Util {

	/**
	 * 当前线程是否为本产品（应用iscb）线程池中的工作线程，即由集成任务而不是界面操作发起的调用。
	 */
	public static boolean isConnectorThread() {
		return Thread.currentThread().getName().startsWith("iscb-");
	}
}
