/*
 * Builds the service description of one accounting event by calling the fi/ai ExtDataModelService
 * with the event number. Subclasses choose which model method is called by overriding
 * getModelMethod.
 */
package kd.isc.iscb.platform.core.connector.self.serviceEvent;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 会计事件（新数据模型）：服务信息由智能会计（fi.ai）服务按事件编码给出。
 */
public class AccountEvent implements ServiceEvent {

	protected final String evtNumber;

	public AccountEvent(String evtNumber) {
		this.evtNumber = evtNumber;
	}

	protected String getModelMethod() {
		return "getDataModel";
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getServiceInfo() {
		Map<String, Object> info = (Map<String, Object>) DispatchServiceHelper.invokeBizService("fi", "ai",
				"ExtDataModelService", getModelMethod(), new Object[] { evtNumber });
		info.put("full_name", "account_event://" + evtNumber);
		return Collections.singletonList(info);
	}
}
