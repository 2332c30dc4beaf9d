/*
 * License state of one tenant. Totals, expiry and modes come from the LicenseTask, while accounts
 * and the used count grow as connections are added through AccountInfo and GroupInfo. Licenses are
 * handed out by assignLicense in call order across all accounts, so one used count is shared by
 * every group of every account.
 */
package kd.isc.iscb.platform.core.license.n;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.isc.iscb.util.dt.D;

/**
 * 一个租户的许可：总数、到期时间来自许可服务，按账套记录每个连接的许可分配。
 */
public class TenantInfo {

	private final LicenseTask task;
	/**
	 * Records when this snapshot object was built.
	 */
	private final Timestamp startTime = new Timestamp(System.currentTimeMillis());
	private final Map<String, AccountInfo> accounts = new LinkedHashMap<String, AccountInfo>();
	private int usedLicenseCount;

	TenantInfo(LicenseTask task) {
		this.task = task;
	}

	public AccountInfo getOrCreateAccount(String accountId, String accountName) {
		AccountInfo account = accounts.get(accountId);
		if (account == null) {
			account = new AccountInfo(this, accountId, accountName);
			accounts.put(accountId, account);
		}
		return account;
	}

	public AccountInfo getCurrentAccount() {
		String accountId = RequestContext.get().getAccountId();
		AccountInfo account = accounts.get(accountId);
		// An unknown account gets an empty, unregistered AccountInfo, so it reports no connections
		// and the caller can rebuild the cache.
		return account != null ? account : new AccountInfo(this, accountId, null);
	}

	public Map<String, AccountInfo> getAccounts() {
		return accounts;
	}

	public Timestamp getStartTime() {
		return startTime;
	}

	public String getExpiredDate() {
		return task.getExpiredDate();
	}

	/**
	 * 没有到期时间或到期时间已过都算过期。
	 */
	public boolean isExpired() {
		String date = task.getExpiredDate();
		// With no date the tenant is treated as expired before any parsing; otherwise D.t parses
		// the stored date and compares it with the current time.
		return date == null || D.t(date).getTime() < System.currentTimeMillis();
	}

	public boolean iscbEnabled() {
		return task.iscbEnabled();
	}

	public int getTotalLicenseCount() {
		return task.getLicenseCount();
	}

	public int getUsedLicenseCount() {
		return usedLicenseCount;
	}

	public int getUnusedLicenseCount() {
		return getTotalLicenseCount() - usedLicenseCount;
	}

	public int getResourceLicenseCount() {
		return task.getResourceLicenseCount();
	}

	/**
	 * 新许可模式（非3号模式）下，分组的许可预算不受限。
	 */
	public boolean isNewLicense() {
		return task.getLicenseMode() != 3;
	}

	/**
	 * 分配一个许可，返回许可序号；许可已用完时返回0。
	 */
	int assignLicense() {
		// With a total of 3, used 1 returns 2, while used 3 returns 0 and the count stays at 3.
		if (usedLicenseCount >= getTotalLicenseCount()) {
			return 0;
		}
		return ++usedLicenseCount;
	}

	@Override
	public String toString() {
		return "version=" + task.getVersion() + ", type=" + task.getFileType() + ", expired=" + getExpiredDate()
				+ ", total=" + getTotalLicenseCount() + ", used=" + usedLicenseCount + ", iscb=" + task.iscbEnabled()
				+ ", iscx=" + task.iscxEnabled() + ", accounts=" + accounts.values();
	}
}
