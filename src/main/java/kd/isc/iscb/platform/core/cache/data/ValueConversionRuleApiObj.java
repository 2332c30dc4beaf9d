/*
 * Keeps a cached holder for records of the entity isc_apic_by_vc. The static block registers this
 * class and its constructor so CacheableObjectManager can build holders, and getByFilter hands
 * back the DynamicObject inside the matched holder.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;

/**
 * 缓存的值转换API（isc_apic_by_vc）。
 */
public class ValueConversionRuleApiObj extends DynamicObjectHolder {

	private ValueConversionRuleApiObj(DynamicObject cfg) {
		super(cfg);
	}

	public static DynamicObject getByFilter(QFilter filter) {
		return configOf(CacheableObjectManager.getByFilter(ValueConversionRuleApiObj.class, filter));
	}

	static {
		// Runs once when the class is initialized. Calling the static getByFilter initializes the
		// class first, so the registration is always in place before the first lookup.
		register(ValueConversionRuleApiObj.class, "isc_apic_by_vc", ValueConversionRuleApiObj::new);
	}
}
