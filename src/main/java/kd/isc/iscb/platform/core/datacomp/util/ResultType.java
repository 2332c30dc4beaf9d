/*
 * getDescription returns the localized text, and anything other than exist is described as a
 * difference in the target.
 */
package kd.isc.iscb.platform.core.datacomp.util;

import kd.bos.dataentity.resource.ResManager;

/**
 * Kind of difference a comparison found: the row is missing in the target, or differs there.
 */
public enum ResultType {

	exist, update;

	public String getDescription() {
		if (this == exist) {
			return ResManager.loadKDString("目标系统不存在", "ResultType_0", "isc-iscb-platform-core", new Object[0]);
		}
		return ResManager.loadKDString("目标系统数据不一致", "ResultType_1", "isc-iscb-platform-core", new Object[0]);
	}
}
