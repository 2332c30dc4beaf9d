/*
 * Routes event rows by trigger type. Data copy triggers receive the whole row list in one start,
 * service flow triggers start one flow per row, and all other types go to the event dispatcher.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.self.triggerhandler.EventDispatcher;
import kd.isc.iscb.platform.core.dc.DataCopyOpenApi;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.util.connector.EventBindingUtil.TriggerType;
import kd.isc.iscb.util.dt.D;

/**
 * 把本平台单据事件的数据推给订阅它的集成资源：启动方案按推送数据执行集成，服务流程按事件数据启动，
 * 其他触发类型交给事件分发器。
 */
public class IerpDataPusher {

	public void push(SelfConnection cn, String hub, String triggerType, String triggerId, List<Map<String, Object>> rows) {
		// The trigger id arrives as text and is converted to a long before dispatch.
		long id = D.l(triggerId);
		TriggerType type = TriggerType.get(triggerType);
		if (type == TriggerType.DataCopyTrigger) {
			startDataCopy(id, rows);
		} else if (type == TriggerType.ServiceFlowTrigger) {
			// Each row starts its own flow instance, so n rows give n flows.
			for (Map<String, Object> row : rows) {
				startServiceFlow(id, row);
			}
		} else {
			EventDispatcher.dispatch(triggerType, id, rows);
		}
	}

	static Object startDataCopy(long triggerId, List<?> rows) {
		return DataCopyOpenApi.start(triggerId, rows);
	}

	/**
	 * 按服务流程当前发布的版本启动，事件数据作为流程的输入参数。
	 */
	static Object startServiceFlow(long flowId, Object data) {
		// The given id is first mapped to the released flow id, and the data becomes the single
		// input parameter.
		long releasedFlowId = ServiceFlowParser.findReleasedFlowId(flowId);
		return ServiceFlowEngine.createAndStart(releasedFlowId, new Object[] { data });
	}
}
