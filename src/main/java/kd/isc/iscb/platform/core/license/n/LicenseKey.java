/*
 * Cache key for license data; two keys are equal when both the tenant id and the account id match,
 * null ids included, via Objects.equals.
 */
package kd.isc.iscb.platform.core.license.n;

import java.util.Objects;

import kd.bos.context.RequestContext;

/**
 * 许可缓存的键：租户加账套。
 */
final class LicenseKey {

	private final String tenantId;
	private final String accountId;

	/**
	 * The ids are captured at construction, so later changes to the context do not alter the key.
	 */
	LicenseKey(RequestContext ctx) {
		this.tenantId = ctx.getTenantId();
		this.accountId = ctx.getAccountId();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LicenseKey)) {
			return false;
		}
		LicenseKey k = (LicenseKey) o;
		return Objects.equals(tenantId, k.tenantId) && Objects.equals(accountId, k.accountId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(tenantId, accountId);
	}

	@Override
	public String toString() {
		return tenantId + "/" + accountId;
	}
}
