/*
 * Job that delivers one stored HUB event log. getParam writes it as logId,hub and FACTORY.restore
 * rebuilds it from that text, so the two formats must stay in step. run loads the log, rebuilds
 * the event data from its JSON and adds the extension info. It then pushes the data through
 * IerpDataPusher to the recorded trigger and writes the outcome back to the log.
 */
package kd.isc.iscb.platform.core.connector.ischub.job;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ischub.eventlog.IscEventLog;
import kd.isc.iscb.platform.core.connector.self.IerpDataPusher;
import kd.isc.iscb.platform.core.connector.self.SelfConnection;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 执行一条集成资源事件日志：把事件数据推给订阅的触发器，并记录成功（S）或失败（F）。
 * 参数为“事件日志ID,集成中心标识”。
 */
public class IscEventJob implements Job {

	public static final JobFactory FACTORY = new JobFactory() {
		@Override
		public String getType() {
			return "IscEventJob";
		}

		@Override
		public Job restore(String type, String param) {
			// Splits at the first comma, so the hub text may itself contain commas, but a param
			// with no comma makes substring throw. For example, 123,hubA gives log 123 and hub
			// hubA.
			int i = param.indexOf(',');
			return new IscEventJob(D.l(param.substring(0, i)), param.substring(i + 1));
		}
	};

	private final long logId;
	private final String hub;

	public IscEventJob(long logId, String hub) {
		this.logId = logId;
		this.hub = hub;
	}

	@Override
	public String getParam() {
		return logId + "," + hub;
	}

	@Override
	public String getTitle() {
		return String.format(ResManager.loadKDString("集成资源事件（%s）", "IscEventJob_0", "isc-iscb-platform-core", new Object[0]), logId);
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void run() {
		DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, IscEventLog.ISC_RES_EVT_LOG);
		String text = D.s(log.get(IscEventLog.DATA));
		// When the DATA field is empty, the JSON is read from DATA_TAG instead.
		Map<String, Object> data = (Map<String, Object>) Json.toObject(text != null ? text : log.getString(IscEventLog.DATA_TAG));
		data.put(IscEventLog.EVENT_EXT_INFO, IscEventLog.getExtendInfo(log).toMap());
		// Failures while loading or parsing above happen before the try, so they leave the log
		// status unchanged.
		try {
			new IerpDataPusher().push(new SelfConnection(), hub, log.getString(IscEventLog.TRIGGER_TYPE),
					D.s(log.get(IscEventLog.TRIGGER)), Collections.singletonList(data));
			IscEventLog.update(log, "S", null, null);
		} catch (RuntimeException e) {
			// The short message is cut to 255 characters, and the full error text goes in the last
			// argument.
			IscEventLog.update(log, "F", StringUtil.trim(StringUtil.getCascadeMessage(e), 255), StringUtil.toString(e));
			// Rethrown after the failure is recorded, so the job engine also sees it.
			throw e;
		}
	}
}
