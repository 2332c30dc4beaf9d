/*
 * Immutable license record of one connection, built by GroupInfo or, as a no-license fallback, by
 * AccountInfo.
 */
package kd.isc.iscb.platform.core.license.n;

import java.util.Date;

/**
 * 一个连接（系统连接或消息队列服务器）的许可状态：yes有许可，no没有许可，expired许可已过期。
 * 免费连接的许可序号为0。
 */
public class ConnectionInfo {

	static final String YES = "yes";
	static final String NO = "no";
	static final String EXPIRED = "expired";

	private final long id;
	private final String type;
	private final String number;
	private final String name;
	private final Date createTime;
	private final int licenseSN;
	private final String state;

	ConnectionInfo(long id, String type, String number, String name, Date createTime, int licenseSN, String state) {
		this.id = id;
		this.type = type;
		this.number = number;
		this.name = name;
		this.createTime = createTime;
		this.licenseSN = licenseSN;
		this.state = state;
	}

	public boolean isValid() {
		// Only "yes" counts; both "no" and "expired" make the connection invalid.
		return YES.equals(state);
	}

	public int getLicenseSN() {
		return licenseSN;
	}

	public String getStateString() {
		return state;
	}

	@Override
	public String toString() {
		// This text appears in the warning IscLicenseUtil logs for unlicensed connections.
		return id + "/" + type + "/" + number + "/" + name + "/" + createTime + ": " + state + "#" + licenseSN;
	}
}
