/*
 * Creates a new comparison strategy by name, either CheckExist or CheckUpdate, matched
 * case-sensitively. Any other name, null included, raises a localized error that names it.
 */
package kd.isc.iscb.platform.core.datacomp.factory;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.datacomp.strategy.CheckExistStrategy;
import kd.isc.iscb.platform.core.datacomp.strategy.CheckUpdateStrategy;
import kd.isc.iscb.platform.core.datacomp.strategy.CompStrategy;
import kd.isc.iscb.util.except.IscBizException;

public class StrategyFactory {

	public static CompStrategy getService(String strategy) {
		if ("CheckExist".equals(strategy)) {
			return new CheckExistStrategy();
		}
		if ("CheckUpdate".equals(strategy)) {
			return new CheckUpdateStrategy();
		}
		throw new IscBizException(String.format(ResManager.loadKDString("不支持的对比策略：%s", "StrategyFactory_0",
				"isc-iscb-platform-core", new Object[0]), strategy));
	}
}
