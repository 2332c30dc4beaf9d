/*
 * The immutable target of one network check. The single-argument constructor sets port 0 and a
 * 5000 ms timeout, and the two-argument constructor also leaves the port at 0.
 */
package kd.isc.iscb.util.network;

/**
 * 一次网络检测的目标：主机（或URL）、端口与超时毫秒数。
 */
public class CheckBean {

	private static final int DEFAULT_TIMEOUT = 5000;

	private final String host;
	private final int port;
	private final int timeout;

	/**
	 * The url form suits curl, which opens the text returned by getHost as a URL.
	 */
	public CheckBean(String url) {
		this(url, 0, DEFAULT_TIMEOUT);
	}

	public CheckBean(String host, int timeout) {
		this(host, 0, timeout);
	}

	public CheckBean(String host, int port, int timeout) {
		this.host = host;
		this.port = port;
		this.timeout = timeout;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public int getTimeout() {
		return timeout;
	}
}
