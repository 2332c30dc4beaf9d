/*
 * Times one connection test of a system link and wraps the outcome, a localized message and the
 * elapsed milliseconds in a CheckResult.
 */
package kd.isc.iscb.platform.core.network;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.network.CheckResult;

/**
 * 连接测速：测试一次系统连接（建立连接并按连接类型检测）所用的时间。
 */
public class NetSpeedTestUtil {

	public static CheckResult speedTest(long dblinkId) {
		// Timing starts before the test, so the span includes connecting. A failure is timed as
		// well, and any exception becomes a failed result with its cascade message instead of
		// propagating.
		long start = System.currentTimeMillis();
		try {
			ConnectionManager.test(dblinkId);
			long span = System.currentTimeMillis() - start;
			return new CheckResult(true, String.format(ResManager.loadKDString("连接测试成功，耗时:%sms", "NetSpeedTestUtil_0",
					"isc-iscb-platform-core", new Object[0]), span), span);
		} catch (Exception e) {
			long span = System.currentTimeMillis() - start;
			return new CheckResult(false, String.format(ResManager.loadKDString("连接测试失败，耗时:%1$sms，原因:%2$s", "NetSpeedTestUtil_1",
					"isc-iscb-platform-core", new Object[0]), span, StringUtil.getCascadeMessage(e)), span);
		}
	}
}
