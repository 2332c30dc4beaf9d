/*
 * Adds a start operation to the isc_data_copy_trigger entity. The operation loads a trigger scheme
 * and runs the data copy linked to its number. A disabled trigger is first activated. Auto
 * triggers get a job schedule and event triggers get their events attached, then the trigger is
 * marked enabled and the router cache is cleared. Only after that does the copy run, with any
 * params map found in the input.
 */
package kd.isc.iscb.platform.core.ai;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.isc.ai.DoOperation;
import kd.bos.isc.ai.MetaExt;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.dc.DataCopyOpenApi;
import kd.isc.iscb.platform.core.dc.DataCopyTaskUtil;
import kd.isc.iscb.platform.core.dc.mq.TriggerRouter;

/**
 * 数据集成-启动元数据扩展处理器。
 */
public class DataCopyTriggerExtHandler implements MetaExt.ExtHandler {
	private static final String ENTITY = "isc_data_copy_trigger";

	@Override
	public String entity() {
		return ENTITY;
	}

	@Override
	public List<Map<String, Object>> getOtherOperations(MainEntityType entity) {
		// Only the single start operation is exposed. Its descriptor name must match the check at
		// the top of invoke.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(1);

		//操作：start - 启动（执行）启动方案。
		Map<String, Object> op = new LinkedHashMap<String, Object>();
		op.put("name", "start");
		op.put("title", ResManager.loadKDString("启动（执行）启动方案", "DataCopyTriggerExtHandler_0", "isc-iscb-platform-core"));

		//操作的入参
		Map<String, Object> input = new LinkedHashMap<>();
		input.put("type", "object");
		// The id and params entries hold localized titles, not types. They tell callers that the
		// input object carries an id and an optional params map.
		input.put("id", ResManager.loadKDString("启动方案ID", "DataCopyTriggerExtHandler_1", "isc-iscb-platform-core"));
		input.put("params", ResManager.loadKDString("启动方案的参数", "DataCopyTriggerExtHandler_4", "isc-iscb-platform-core"));
		op.put("input", input);

		//操作的出参
		Map<String, Object> output = new LinkedHashMap<>();
		output.put("type", "object");
		op.put("output", output);

		list.add(op);
		return list;
	}

	@Override
	public Object invoke(String operation, Object input) {
		// An unsupported operation or a missing trigger returns a map with success false and a
		// message instead of throwing.
		if (!"start".equals(operation)) {
			Map<String, Object> err = new LinkedHashMap<String, Object>();
			err.put("success", false);
			err.put("message", ResManager.loadKDString("不支持的操作：%s", "DataCopyTriggerExtHandler_2", "isc-iscb-platform-core", operation));
			return err;
		}
		Object id = DoOperation.getId(ENTITY, input);
		DynamicObject trigger = BusinessDataServiceHelper.loadSingle(id, EntityMetadataCache.getDataEntityType(ENTITY));
		if (trigger == null) {
			Map<String, Object> err = new LinkedHashMap<String, Object>();
			err.put("success", false);
			err.put("message", ResManager.loadKDString("启动方案不存在：%s", "DataCopyTriggerExtHandler_3", "isc-iscb-platform-core", id));
			return err;
		}
		String number = trigger.getString("number");
		// Activation runs only for a disabled trigger, so starting an enabled one skips scheduling
		// and registration. A trigger type other than auto or event is still marked enabled, but
		// no schedule or event is set up.
		if (!trigger.getBoolean("enable")) {
			//未启用时，先注册事件或创建定时任务
			String triggerType = trigger.getString("trigger_type");
			if ("auto".equals(triggerType)) {
				DataCopyTaskUtil.createJobSchedule(trigger);
			} else if ("event".equals(triggerType)) {
				DataCopyTaskUtil.attachEvents(trigger);
			}
			//标记状态为启用
			ConnectorUtil.enable(trigger);
			//清除缓存
			TriggerRouter.clearCache();
		}

		//提取参数
		Map<String, Object> params = null;
		// params is taken only when the input is a Map whose params value is also a Map. Otherwise
		// null is passed to DataCopyOpenApi.doCopy along with the trigger number.
		if (input instanceof Map) {
			Object paramsObj = ((Map<?, ?>)input).get("params");
			if (paramsObj instanceof Map) {
				params = (Map<String, Object>)paramsObj;
			}
		}

		//开始执行
		return DataCopyOpenApi.doCopy(number, params, null);
	}
}
