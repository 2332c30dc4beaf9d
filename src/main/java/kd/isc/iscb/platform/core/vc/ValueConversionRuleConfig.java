/*
 * Loads a value conversion rule's stored config by id from entity isc_value_conver_rule, and
 * throws an IscBizException with a localized message naming the id when no such record exists.
 */
package kd.isc.iscb.platform.core.vc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

public class ValueConversionRuleConfig {

	static final String ENTITY = "isc_value_conver_rule";

	public static DynamicObject getById(long id) {
		DynamicObject cfg = BusinessDataServiceHelper.loadSingle(id, ENTITY);
		if (cfg == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("值转换规则（ID：%s）不存在。",
					"ValueConversionRuleConfig_0", "isc-iscb-platform-core", new Object[0]), id));
		}
		return cfg;
	}
}
