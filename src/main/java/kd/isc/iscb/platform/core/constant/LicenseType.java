/*
 * Gives localized descriptions of a connection's licence state.
 */
package kd.isc.iscb.platform.core.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 连接的许可状态：常量名即字段license_info中保存的值。
 */
public enum LicenseType {

	yes, no, expired;

	public String getDesc() {
		// expired is reached through the default branch, so any constant without a case gets the
		// expired text.
		switch (this) {
			case yes:
				return ResManager.loadKDString("已分配许可", "LicenseType_0", "isc-iscb-platform-core", new Object[0]);
			case no:
				return ResManager.loadKDString("无可用许可", "LicenseType_1", "isc-iscb-platform-core", new Object[0]);
			default:
				return ResManager.loadKDString("许可已过期", "LicenseType_2", "isc-iscb-platform-core", new Object[0]);
		}
	}
}
