/*
 * Scheduled-task entry point for the API timer. It loads the timer record named by the
 * apiTriggerId parameter and calls InvokeAPI with the entity name and number of the API that the
 * record's api field refers to.
 */
package kd.isc.iscb.platform.core.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.apic.InvokeAPI;
import kd.isc.iscb.util.dt.D;

/**
 * 定时调用API：按定时调用方案（isc_call_api_by_timer，参数apiTriggerId）调用它所指的集成API（字段api）。
 */
public class ApiTimerTask extends AbstractTask {

	@Override
	public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
		// The parameter is converted to a long id before loading. A timer with no api value throws
		// at api.getDataEntityType().
		DynamicObject timer = BusinessDataServiceHelper.loadSingle(D.l(params.get("apiTriggerId")), "isc_call_api_by_timer");
		DynamicObject api = timer.getDynamicObject("api");
		new InvokeAPI().call(null, new Object[] { api.getDataEntityType().getName(), api.getString("number") });
	}
}
