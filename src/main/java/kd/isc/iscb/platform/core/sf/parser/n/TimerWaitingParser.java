/*
 * Compiles a timed-wait node. The schedule script is compiled against the flow's script context at
 * parse time, so a script that fails to compile stops parsing. The node is then marked as waiting.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.TimerWaitingApplication;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.script.Script;

/**
 * 定时等待：等待计划（waiting_schedule，结果为 TimeSpan 或其列表的脚本）到时后继续。
 */
public class TimerWaitingParser implements NodeParser, Const {

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		String schedule = NodeUtil.required(node, item, WAITING_SCHEDULE);
		node.biz(new TimerWaitingApplication(Script.compile(schedule, ServiceFlowParser.getScriptContext(node))));
		node.setWaiting(true);
	}
}
