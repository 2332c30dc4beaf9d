/*
 * Collects one category's connections within an account and decides each connection's license
 * state at the moment it is added.
 */
package kd.isc.iscb.platform.core.license.n;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 账套内同一分类的连接：免费类型不占许可；其余按创建先后从租户的许可中分配，分组预算用完、
 * 许可用完或许可过期的连接没有许可。
 */
public class GroupInfo {

	private final AccountInfo account;
	private final GroupCategory category;
	private final List<ConnectionInfo> connections = new ArrayList<ConnectionInfo>();
	private int licensedCount;
	private int withoutLicenseCount;

	GroupInfo(AccountInfo account, GroupCategory category) {
		this.account = account;
		this.category = category;
	}

	public AccountInfo getAccount() {
		return account;
	}

	public void addConnection(long id, String type, String number, String name, Date createTime) {
		TenantInfo tenant = account.getTenant();
		int sn = 0;
		String state;
		// Checked first, so a free connection stays licensed even after the tenant license has
		// expired.
		if (category.isFree(type)) {
			state = ConnectionInfo.YES;
		} else if (tenant.isExpired()) {
			state = ConnectionInfo.EXPIRED;
			withoutLicenseCount++;
		} else if (licensedCount < category.maxLicenseBudgetCount(this) && (sn = tenant.assignLicense()) > 0) {
			state = ConnectionInfo.YES;
			licensedCount++;
		} else {
			state = ConnectionInfo.NO;
			withoutLicenseCount++;
		}
		// sn stays 0 for free, expired and unlicensed connections.
		ConnectionInfo info = new ConnectionInfo(id, type, number, name, createTime, sn, state);
		connections.add(info);
		account.putConnection(id, info);
	}

	public int getWithoutLicenseConnectionCount() {
		return withoutLicenseCount;
	}

	@Override
	public String toString() {
		return category + ": " + connections;
	}
}
