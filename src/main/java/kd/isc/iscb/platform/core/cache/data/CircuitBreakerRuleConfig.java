/*
 * Wraps one isc_circuit_breaker_rule record and the CircuitBreakerRule built from it, cached
 * through CacheableObjectManager. The static block registers the factory the manager uses to load
 * and create instances. get and getByNumber go through the manager and turn a missing record into
 * IscBizException. Building a rule resolves its sub-rules through get as well, so each sub-rule is
 * loaded and cached as its own config.
 */
package kd.isc.iscb.platform.core.cache.data;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.circuitbreaker.CircuitBreakerRule;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

public class CircuitBreakerRuleConfig implements ObjectSizeIgnored {

	private DynamicObject cfg;
	private CircuitBreakerRule circuitBreakerRule;

	private CircuitBreakerRuleConfig(DynamicObject cfg) {
		this.cfg = cfg;
		// The rule is built once, from the record's fields; the type string must name a
		// CircuitBreakerRule.RuleType constant or valueOf throws.
		this.circuitBreakerRule = new CircuitBreakerRule(cfg.getLong("id"), cfg.getString("number"), cfg.getString("name"), cfg.getInt("break_duration"), cfg.getInt("sliding_window"),
				cfg.getInt("min_request_count"), CircuitBreakerRule.RuleType.valueOf(cfg.getString("type")),
				cfg.getInt("error_percent"), cfg.getInt("max_error_count"),
				cfg.getInt("slow_percent"), cfg.getInt("slow_threshold"), getCircuitBreakerRules(cfg));
	}

	private List<CircuitBreakerRule> getCircuitBreakerRules(DynamicObject cfg) {
		DynamicObjectCollection subRules = cfg.getDynamicObjectCollection("sub_rules");
		List<CircuitBreakerRule> list = new ArrayList<>(subRules.size());
		for (DynamicObject subRule : subRules) {
			long id = D.l(subRule.get("sub_rule_id"));
			// Sub-rule rows whose id is not above zero are skipped; any other id must exist, since
			// get throws for a missing record.
			if (id > 0) {
				CircuitBreakerRuleConfig config = CircuitBreakerRuleConfig.get(id);
				list.add(config.getCircuitBreakerRule());
			}
		}
		return list;
	}

	public DynamicObject getConfig(){
		return cfg;
	}

	public CircuitBreakerRule getCircuitBreakerRule() {
		return circuitBreakerRule;
	}

	public static CircuitBreakerRuleConfig get(long id) {
		CircuitBreakerRuleConfig circuitBreakerRuleConfig = CacheableObjectManager.get(CircuitBreakerRuleConfig.class, id);
		if (circuitBreakerRuleConfig != null) {
			return circuitBreakerRuleConfig;
		}
		// Unlike the manager, this never returns null for an unknown id.
		throw new IscBizException(String.format(ResManager.loadKDString("未找到ID为（%s）的熔断规则记录。", "CircuitBreakerRuleConfig_1", "isc-iscb-platform-core"), id));
	}

	public static CircuitBreakerRuleConfig getByNumber(String number) {
		CircuitBreakerRuleConfig circuitBreakerRuleConfig = CacheableObjectManager.getByNumber(CircuitBreakerRuleConfig.class, number);
		if (circuitBreakerRuleConfig != null) {
			return circuitBreakerRuleConfig;
		}
		throw new IscBizException(String.format(ResManager.loadKDString("未找到编码为（%s）的熔断规则记录。", "CircuitBreakerRuleConfig_2", "isc-iscb-platform-core"), number));
	}

	static {
		// Runs when the class initializes, registering the factory the manager looks up for this
		// class.
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<CircuitBreakerRuleConfig>() {

			@Override
			public String entityType() {
				return "isc_circuit_breaker_rule";
			}

			@Override
			public CircuitBreakerRuleConfig create(DynamicObject cfg) {
				return new CircuitBreakerRuleConfig(cfg);
			}

			@Override
			public Class<CircuitBreakerRuleConfig> target() {
				return CircuitBreakerRuleConfig.class;
			}
		});
	}

}
