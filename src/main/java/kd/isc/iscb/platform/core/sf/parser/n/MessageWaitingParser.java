/*
 * Reuses event waiting unchanged except for the event name, which it builds by resolving the
 * subscriber resource and returning ISC_MQ_SUBSCRIBER, a slash and the resource id.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.util.flow.core.NodeBuilder;

/**
 * 消息等待：等待订阅（mq_subscriber）的下一条消息，消息数据写入赋值变量。
 */
public class MessageWaitingParser extends EventWaitingParser {

	@Override
	protected String getEvent(NodeBuilder node, Map<String, Object> item) {
		Resource res = ServiceFlowParser.getResource(node.getFlowBuilder(), NodeUtil.required(node, item, MQ_SUBSCRIBER),
				node.getTitle());
		return ISC_MQ_SUBSCRIBER + "/" + res.getId();
	}
}
