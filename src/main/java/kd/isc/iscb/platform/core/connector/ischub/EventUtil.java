/*
 * Records HUB events for database links. saveDsTriggerEventLog packs the link's identity, state
 * and error into an ordered map, and saveEventLog finds the triggers bound to the link's entity
 * and action for the current account. For each trigger it saves one log and submits an
 * IscEventJob. The log is saved before the job is submitted because the job carries only the log
 * ID and loads the log when it runs.
 */
package kd.isc.iscb.platform.core.connector.ischub;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ischub.eventlog.EventLogExtendInfo;
import kd.isc.iscb.platform.core.connector.ischub.eventlog.IscEventLog;
import kd.isc.iscb.platform.core.connector.ischub.job.IscEventJob;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.connector.EventBindingCache;
import kd.isc.iscb.util.connector.EventBindingCache.EventArgs;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 集成资源事件（HUB事件）：资源发生事件时，为订阅该事件的每个触发器记一条事件日志，并提交作业去执行。
 */
public class EventUtil {

	/**
	 * 系统连接状态变为可用（valid）或不可用（invalid）的事件。
	 */
	public static void saveDsTriggerEventLog(String action, DynamicObject dblink, Throwable error) {
		// Insertion order keeps the keys in the same order as the fields ResourceType advertises
		// for this event.
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("id", dblink.getPkValue());
		data.put("number", dblink.getString("number"));
		data.put("name", dblink.getString("name"));
		data.put("state", dblink.getString("state"));
		// A null error is stored as a null value rather than left out, so every log has all five
		// keys.
		data.put("error", error == null ? null : StringUtil.getCascadeMessage(error));
		saveEventLog(dblink, action, data);
	}

	private static void saveEventLog(DynamicObject src, String action, Map<String, Object> data) {
		String entity = src.getDataEntityType().getName();
		List<EventArgs> triggers = EventBindingCache.find(RequestContext.get().getAccountId(), entity, action);
		// Without bindings no log is written and no job is submitted, and the extend info is built
		// only once a trigger list exists.
		if (triggers == null) {
			return;
		}
		// Built once and shared by every log written in the loop below.
		EventLogExtendInfo extendInfo = IscEventLog.createOrUpdateExtendInfo(null, src);
		for (EventArgs args : triggers) {
			DynamicObject log = IscEventLog.create(entity, D.l(src.getPkValue()), action, args.getTriggerType(),
					D.l(args.getTriggerId()), data, extendInfo);
			SaveServiceHelper.save(new DynamicObject[] { log });
			JobEngine.submit(new IscEventJob(log.getLong(IscEventLog.ID), args.getIscHub()));
		}
	}
}
