/*
 * Keeps account set ids in a concurrent set shared by all threads; once added, an id stays for the
 * lifetime of the class.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/**
 * 记录哪些账套已初始化了单据事件监听。
 */
public class CacheManager {

	private static final Set<String> accounts = ConcurrentHashMap.newKeySet();

	public static boolean isInitialized(RequestContext rc) {
		return accounts.contains(rc.getAccountId());
	}

	static void setInitialized(RequestContext rc) {
		accounts.add(rc.getAccountId());
	}
}
