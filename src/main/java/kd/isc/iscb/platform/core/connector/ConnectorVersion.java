/*
 * Caches the version number read from each version URL in a process-wide concurrent map. remove
 * drops an entry, so the next get fetches that URL again.
 */
package kd.isc.iscb.platform.core.connector;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * 远程连接器（代理程序）的版本号，按版本地址缓存。
 */
public class ConnectorVersion {

	private static final Map<String, Double> versions = new ConcurrentHashMap<String, Double>();

	public static double get(String versionUrl) {
		Double version = versions.get(versionUrl);
		// There is no lock. Two threads that miss at the same time both fetch and put, and the
		// last put stays.
		if (version == null) {
			String s = null;
			try {
				s = NetUtil.httpRead(versionUrl, "UTF-8");
				// The response body must be a bare number; for example "1.2" followed by a newline
				// gives 1.2. Failures are not cached. The error shows the exception text if
				// reading failed, or the body that was read if parsing failed.
				version = Double.valueOf(D.s(s).trim());
			} catch (Exception e) {
				throw new IscBizException(String.format(ResManager.loadKDString("获取远程连接器版本（%1$s）失败：%2$s", "ConnectorVersion_0",
						"isc-iscb-platform-core", new Object[0]), versionUrl, s == null ? e.getMessage() : s), e);
			}
			versions.put(versionUrl, version);
		}
		return version;
	}

	public static void remove(String url) {
		versions.remove(url);
	}
}
