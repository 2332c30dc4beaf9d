/*
 * Builds a lookup-based conversion rule wrapped in a proxy, and runs a rule on one source value,
 * turning a missed lookup into an exception.
 */
package kd.isc.iscb.platform.core.vc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;

public class ValueConversionRuleFactory {

	/**
	 * Rules between two known connections cache their results per pair of links.
	 */
	public static ValueConversionRule getRule(DynamicObject cfg, ConnectionWrapper srcCn, ConnectionWrapper tarCn) {
		ValueConversionRule rule = new LookupValueConversionRule(cfg, srcCn, tarCn);
		if (srcCn != null && tarCn != null) {
			// The link ids are the primary keys of both connection configs, taken as longs through
			// D.l; when either connection is null the plain proxy is used instead.
			return new ValueConversionRuleProxy2(rule, D.l(srcCn.getConfig().getPkValue()),
					D.l(tarCn.getConfig().getPkValue()));
		}
		return new ValueConversionRuleProxy(rule);
	}

	/**
	 * A value that the rule cannot convert raises ValueConversionException; null stays null.
	 */
	public static Object run(Object property, ValueConversionRule rule, String src) {
		Object tar = rule.cast(src);
		// A null source passes through even when cast gives null; only a non-null source with no
		// target fails.
		if (tar == null && src != null) {
			throw new ValueConversionException(String.format(ResManager.loadKDString("值转换规则（%1$s）未找到值“%2$s”对应的目标值。",
					"ValueConversionRuleFactory_0", "isc-iscb-platform-core", new Object[0]), rule.name(), src));
		}
		return tar;
	}
}
