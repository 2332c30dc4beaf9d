/*
 * Compiles a value-conversion node with rule resource, source and target all required. At run time
 * the rule is built from the resource's data, the source value is turned into a string and
 * converted, and the result is written to the target.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.NodeApplication;
import kd.isc.iscb.platform.core.vc.ValueConversionRule;
import kd.isc.iscb.platform.core.vc.ValueConversionRuleFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.NodeBuilder;

/**
 * 值转换：按引入的值转换规则（value_conver_rule 为资源别名）转换源表达式（src_var）的值，写入 tar_var。
 */
public class ValueConversionParser implements NodeParser, Const {

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		final Resource rule = ServiceFlowParser.getResource(node.getFlowBuilder(),
				NodeUtil.required(node, item, VALUE_CONVER_RULE), node.getTitle());
		final ExprGetter src = NodeUtil.getter(node, NodeUtil.required(node, item, SRC_VAR));
		// Here the target is required, so tar is never null and is set directly rather than
		// through NodeUtil.set.
		final ExprSetter tar = NodeUtil.setter(node, NodeUtil.required(node, item, TAR_VAR));
		node.biz(new NodeApplication(e -> {
			// The rule is rebuilt on every execution.
			ValueConversionRule r = ValueConversionRuleFactory.getRule(rule.getDynamicObject(), null, null);
			tar.set(e, ValueConversionRuleFactory.run(null, r, D.s(src.get(e))));
		}));
	}
}
