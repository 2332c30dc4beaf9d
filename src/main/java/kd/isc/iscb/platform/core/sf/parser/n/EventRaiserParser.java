/*
 * Compiles a raise-event node. The event name gets the same user-defined prefix that
 * EventWaitingParser.getEvent adds, so the two names match. At run time the optional data
 * expression is evaluated and handed to EventWaitingUtil.raise, and its return value goes to the
 * optional result variable.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.EventWaitingUtil;
import kd.isc.iscb.platform.core.sf.runtime.n.NodeApplication;
import kd.isc.iscb.util.flow.core.NodeBuilder;

/**
 * 事件触发：发出自定义事件（event），事件数据为表达式（event_data）的值；等待该事件的流程随之继续。
 * 继续的流程数写入 result_var（可为空）。
 */
public class EventRaiserParser implements NodeParser, Const {

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		final String event = ISC_USER_DEFINED_EVENT_PREFIX + NodeUtil.required(node, item, "event");
		// With no event_data the getter is null, so the event is raised with null data.
		final ExprGetter data = NodeUtil.getter(node, item.get("event_data"));
		final ExprSetter result = NodeUtil.setter(node, item.get("result_var"));
		node.biz(new NodeApplication(e -> NodeUtil.set(e, result,
				EventWaitingUtil.raise(event, data == null ? null : data.get(e)))));
	}
}
