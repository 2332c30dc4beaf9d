/*
 * Wraps a pooled connection together with the time it was last returned. Its close keeps the
 * underlying connection open and only puts the wrapper back into its pool.
 */
package kd.isc.iscb.platform.core.connector.olap;

import kd.bos.olap.dataSources.OlapConnection;

/**
 * 连接池中借出的多维连接；close把连接还给连接池。
 */
class OlapConnectionProxy {

	private final OlapConnectionPool pool;
	private final OlapConnection cn;
	private long lastUsed = System.currentTimeMillis();

	OlapConnectionProxy(OlapConnectionPool pool, OlapConnection cn) {
		this.pool = pool;
		this.cn = cn;
	}

	public OlapConnection getOlapConnection() {
		return cn;
	}

	long getLastUsed() {
		return lastUsed;
	}

	public void close() {
		lastUsed = System.currentTimeMillis();
		pool.release(this);
	}
}
