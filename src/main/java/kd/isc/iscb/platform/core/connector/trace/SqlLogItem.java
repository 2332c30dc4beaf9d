/*
 * Times one SQL statement for the script debug log. startRecord captures the text and start time,
 * and endRecord writes the elapsed time and any error through the thread's DebugCoordinator.
 */
package kd.isc.iscb.platform.core.connector.trace;

import java.util.UUID;

import kd.isc.iscb.util.debugger.DebugCoordinator;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 连接器执行的SQL日志：开启脚本调试日志时，把SQL、耗时和错误写到调试日志中。
 */
public class SqlLogItem {

	/**
	 * Random id that names the debug runtime built for this statement.
	 */
	private final String id = UUID.randomUUID().toString();
	private final String text;
	private final long start = System.currentTimeMillis();

	private SqlLogItem(String connDesc, String sql) {
		this.text = connDesc + sql;
	}

	/**
	 * 未开启调试日志时返回null，结束记录时什么也不做。
	 */
	public static SqlLogItem startRecord(String connDesc, String sql) {
		DebugCoordinator coordinator = DebugCoordinator.REF.get();
		if (coordinator == null || !coordinator.isLoggerEnabled()) {
			return null;
		}
		return new SqlLogItem(connDesc, sql);
	}

	public static void endRecord(SqlLogItem item) {
		endRecord(item, null);
	}

	public static void endRecord(SqlLogItem item, Throwable e) {
		DebugCoordinator coordinator = DebugCoordinator.REF.get();
		// A null item means logging was off at start; a coordinator that is gone by the end also
		// skips writing.
		if (item == null || coordinator == null) {
			return;
		}
		SqlDebugRuntime runtime = new SqlDebugRuntime(item.id, item.text);
		String cost = "cost: " + (System.currentTimeMillis() - item.start) + " ms";
		// The message is attached at the last line of the SQL. For example, start 1000 and end
		// 1250 gives "cost: 250 ms", followed on a new line by the error's cascade message when
		// there is one.
		coordinator.info(runtime, runtime.getResource().getLineCount(),
				e == null ? cost : cost + "\r\n" + StringUtil.getCascadeMessage(e));
	}
}
