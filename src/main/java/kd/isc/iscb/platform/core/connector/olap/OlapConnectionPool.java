/*
 * Pools open connections to one multidimensional database, keyed by a connection configuration and
 * an optional cube. Callers take an OlapConnectionProxy from getConnection and give it back
 * through the proxy's close, which stamps the time and pushes it onto the idle deque. The task
 * from getCloseCnTask must be submitted once by the owner; it then reschedules itself, and each
 * run closes idle connections unused for more than ten minutes. The idle deque is the only shared
 * state, and every access to it holds its lock.
 */
package kd.isc.iscb.platform.core.connector.olap;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapConnectionStringBuilder;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;

/**
 * 一个多维数据库（按连接参数和多维表）的连接池：空闲超过10分钟的连接由定时任务关闭。
 */
class OlapConnectionPool {

	private static final Log logger = LogFactory.getLog(OlapConnectionPool.class);
	/**
	 * Ten minutes in milliseconds: 10 × 60 × 1000 = 600000.
	 */
	private static final long MAX_IDLE = 10 * 60 * 1000L;

	private final DynamicObject cfg;
	private final String cube;
	private final Deque<OlapConnectionProxy> idle = new ArrayDeque<OlapConnectionProxy>();

	OlapConnectionPool(DynamicObject cfg, String cube) {
		this.cfg = cfg;
		this.cube = cube;
	}

	public OlapConnectionProxy getConnection() {
		synchronized (idle) {
			// The most recently returned connection is reused first, because release adds at the
			// head; older ones drift to the tail and age out.
			OlapConnectionProxy proxy = idle.pollFirst();
			if (proxy != null) {
				return proxy;
			}
		}
		// A new connection is opened outside the lock, so a slow connect does not block other
		// borrowers or the cleanup; if open throws, nothing is pooled.
		return new OlapConnectionProxy(this, open());
	}

	private OlapConnection open() {
		OlapContext ctx = new OlapContext(cfg);
		OlapConnectionStringBuilder cnStr = new OlapConnectionStringBuilder();
		cnStr.setProvider(ctx.getProvider());
		cnStr.setDataSource(ctx.getRemoteURL());
		// Without a cube, no initial catalog is set on the connection string.
		if (cube != null) {
			cnStr.setInitialCatalog(cube);
		}
		OlapConnection cn = new OlapConnection(cnStr.toString());
		cn.setUserName(ctx.getUser());
		cn.setPassword(ctx.getPwd());
		cn.Open();
		return cn;
	}

	void release(OlapConnectionProxy proxy) {
		synchronized (idle) {
			idle.addFirst(proxy);
		}
	}

	private void closeIdleConnections() {
		long now = System.currentTimeMillis();
		synchronized (idle) {
			for (Iterator<OlapConnectionProxy> it = idle.iterator(); it.hasNext();) {
				OlapConnectionProxy proxy = it.next();
				// A connection last returned 600001 ms ago is closed; one returned exactly 600000
				// ms ago stays until the next run.
				if (now - proxy.getLastUsed() > MAX_IDLE) {
					it.remove();
					try {
						proxy.getOlapConnection().close();
					} catch (Exception e) {
						logger.warn("关闭多维数据库连接失败", e);
					}
				}
			}
		}
	}

	/**
	 * 定时关闭空闲连接的任务，每次执行后10分钟再执行。
	 */
	public LightTask getCloseCnTask() {
		return new LightTask() {
			private final String id = UUID.randomUUID().toString();

			@Override
			public String getId() {
				return id;
			}

			@Override
			public void run() {
				closeIdleConnections();
				// Resubmitting after each run is what keeps the cleanup periodic from a single
				// submission.
				ScheduleManager.submit(this, 600);
			}
		};
	}
}
