/*
 * Guards the size of query results kept in flow variables: while memory control is on, a value
 * whose DbUtil.getObjectSize exceeds the configured limit raises a localized IscBizException
 * naming the limit.
 */
package kd.isc.iscb.util.connector.s;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.mem.MemoryControl;

/**
 * The upper limit of what a query may bring into a flow variable.
 */
public class QueryList {

	/**
	 * The limit in characters: system property ISC_QUERY_MAX_SIZE, 10,000,000 when not set.
	 */
	public static int getResultSetMaxSize() {
		// Integer.getInteger also returns the default when the property does not hold a valid
		// integer.
		return Integer.getInteger("ISC_QUERY_MAX_SIZE", 10000000);
	}

	/**
	 * Throws when memory control applies and the value is over the limit.
	 */
	public static void checkTotalBytes(Object value) {
		if (!MemoryControl.REF.get().isEnabled()) {
			return;
		}
		int max = getResultSetMaxSize();
		if (DbUtil.getObjectSize(value) > max) {
			throw new IscBizException(String.format(ResManager.loadKDString("查询内容超过了上限“%s字符”。可联系管理员调整JVM系统参数 ISC_QUERY_MAX_SIZE 增加上限。",
					"QueryList_0", "isc-iscb-platform-core", new Object[0]), max));
		}
	}
}
