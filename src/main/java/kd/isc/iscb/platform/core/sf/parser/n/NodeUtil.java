/*
 * Parser helpers fall into a parse-time half and a run-time half. required, setter, getter and
 * getters read node configuration and compile expressions. eval and set run on each execution and
 * tolerate the nulls that the parse-time half produces for blank settings.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.NodeBuilder;

/**
 * 节点解析的共用步骤：必填项、取值表达式、赋值目标。
 */
class NodeUtil {

	static String required(NodeBuilder node, Map<String, Object> item, String key) {
		String value = D.s(item.get(key));
		// A whitespace-only value counts as missing, but a value that passes is returned
		// untrimmed.
		if (value == null || value.trim().isEmpty()) {
			// The message names the node title and the missing key, so parsing fails with a
			// pointer to the node at fault.
			throw new IscBizException(String.format(ResManager.loadKDString("节点［%1$s］的配置项（%2$s）为必填项。",
					"NodeUtil_0", "isc-iscb-platform-core", new Object[0]), node.getTitle(), key));
		}
		return value;
	}

	/**
	 * 变量为空时为 null
	 */
	static ExprSetter setter(NodeBuilder node, Object var) {
		String text = D.s(var);
		return text == null || text.trim().isEmpty() ? null : ServiceFlowParser.parseExprSetter(node.getFlowBuilder(), text);
	}

	static ExprGetter getter(NodeBuilder node, Object expr) {
		String text = D.s(expr);
		return text == null || text.trim().isEmpty() ? null : ServiceFlowParser.parseExprGetter(node.getFlowBuilder(), text);
	}

	/**
	 * 依次解析各表达式（列表项为表达式文本）
	 */
	static List<ExprGetter> getters(NodeBuilder node, Object exprs) {
		List<ExprGetter> list = new ArrayList<ExprGetter>();
		// Anything other than a List gives an empty list. Blank entries become null getters that
		// keep their place: ["a", "", "b"] gives three getters, and eval later yields [value of a,
		// null, value of b].
		if (exprs instanceof List) {
			for (Object expr : (List<?>) exprs) {
				list.add(getter(node, expr));
			}
		}
		return list;
	}

	static Object[] eval(Execution e, List<ExprGetter> getters) {
		Object[] values = new Object[getters.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = getters.get(i) == null ? null : getters.get(i).get(e);
		}
		return values;
	}

	static void set(Execution e, ExprSetter setter, Object value) {
		if (setter != null) {
			setter.set(e, value);
		}
	}
}
