/*
 * Hands network-check tasks to a single shared, named cached thread pool, so the checks run off
 * the caller's thread.
 */
package kd.isc.iscb.platform.core.network;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class CheckNetworkThreadPool {

	private static ThreadPool syncPool = ThreadPools.newCachedThreadPool("CheckNetworkThreadPool", 0,5);

	public static void start(CheckNetWorkThread thread){
		syncPool.execute(thread);
	}

}
