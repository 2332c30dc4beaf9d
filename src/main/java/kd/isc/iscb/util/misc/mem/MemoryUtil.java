package kd.isc.iscb.util.misc.mem;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Watches the heap of this process. A daemon task calls refreshState again as soon as it
 * returns, so each call waits a second; crossing 90% heap use is logged once until it drops back.
 */
public class MemoryUtil {

	private static final Log log = LogFactory.getLog(MemoryUtil.class);

	private static volatile boolean high;

	public static void refreshState() {
		Runtime rt = Runtime.getRuntime();
		long used = rt.totalMemory() - rt.freeMemory();
		boolean nowHigh = used * 10 > rt.maxMemory() * 9;
		if (nowHigh && !high) {
			log.warn("heap use is above 90%: " + used + " of " + rt.maxMemory() + " bytes.");
		}
		high = nowHigh;
		try {
			Thread.sleep(1000L);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
