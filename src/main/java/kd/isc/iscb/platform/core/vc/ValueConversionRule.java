/*
 * Describes a conversion rule: its stored config, its source and target connections, the cast
 * itself and the database and Redis cache flags, with the rule number as its script name.
 */
package kd.isc.iscb.platform.core.vc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

/**
 * 值转换规则：把一个来源值转为目标值，找不到时返回 null。
 */
public interface ValueConversionRule {

	DynamicObject getRuleConfig();

	ConnectionWrapper getSourceConnection();

	ConnectionWrapper getTargetConnection();

	Object cast(String src);

	boolean useDbCache();

	boolean useRedisCache();

	/**
	 * The name under which a mapping script sees the rule: the rule's number.
	 */
	default String name() {
		return getRuleConfig().getString("number");
	}
}
