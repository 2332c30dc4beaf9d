/*
 * A light task that copies each connection's license state and serial number from the current
 * account's license cache onto database-link and MQ-server records, saving only the records that
 * differ, and then assigns user permissions for every database link. The finally block makes
 * permission assignment run even when reading or saving license data throws. Its id is built from
 * the account id.
 */
package kd.isc.iscb.platform.core.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.api.UserPermissionUtil;
import kd.isc.iscb.platform.core.license.n.AccountInfo;
import kd.isc.iscb.platform.core.license.n.ConnectionInfo;
import kd.isc.iscb.platform.core.license.n.LicenseCache;

public class ProxyUserPermTask implements LightTask {

	public ProxyUserPermTask(DynamicObject[] databaseLinks, DynamicObject[] isc_mq_servers, String accountId) {
		this.databaseLinks = databaseLinks;
		this.accountId = accountId;
		this.isc_mq_servers = isc_mq_servers;
	}

	@Override
	public void run() {
		try {
			// 更新授权信息
			AccountInfo account = LicenseCache.getTenant().getCurrentAccount();
			updateLicenseInfo(account, databaseLinks);
			updateLicenseInfo(account, isc_mq_servers);
		} finally {
			// 更新权限
			for (DynamicObject databaseLink : databaseLinks) {
				UserPermissionUtil.assignPermAndUpdate(databaseLink);
			}
		}
	}

	/**
	 * Compares with Objects.equals, so a null stored field counts as different. Differing records
	 * get both fields overwritten and are collected, then saved in one batch; when every record
	 * already matches, nothing is saved.
	 */
	private void updateLicenseInfo(AccountInfo account, DynamicObject[] list) {
		List<DynamicObject> servers = new ArrayList<>();
		for (DynamicObject obj : list) {
			long id = obj.getLong("id");
			ConnectionInfo cn = account.getConnectionInfo(id);
			String state = cn.getStateString();
			int sn = cn.getLicenseSN();
			if (!Objects.equals(obj.get(LICENSE_INFO), state) || !Objects.equals(obj.get(LICENSE_SN), sn)) {
				obj.set(LICENSE_INFO, state);
				obj.set(LICENSE_SN, sn);
				servers.add(obj);
			}
		}
		if (!servers.isEmpty()) {
			SaveServiceHelper.save(servers.toArray(new DynamicObject[0]));
		}
	}

	@Override
	public String getId() {
		// One id per account, so tasks built for the same account share an id.
		return "ProxyUserPermTask_" + accountId;
	}

	private DynamicObject[] databaseLinks;
	private DynamicObject[] isc_mq_servers;
	private String accountId;

	private static final String LICENSE_SN = "license_sn";
	private static final String LICENSE_INFO = "license_info";
}
