package kd.isc.iscb.platform.core.connector.self.serviceEvent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;

/**
 * 会计事件目录：由智能会计（fi.ai）服务列出，每个事件作为一个服务（account_event://编码）。
 */
public class AccountEventUtil {

	@SuppressWarnings("unchecked")
	public static Map<String, MetaType> getAllEvent() {
		List<Map<String, Object>> events = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("fi", "ai",
				"ExtDataModelService", "getAllEvents", new Object[0]);
		// LinkedHashMap keeps the order the service returned; two events with the same number
		// collapse into one key.
		Map<String, MetaType> metas = new LinkedHashMap<String, MetaType>();
		for (Map<String, Object> event : events) {
			metas.put("account_event://" + D.s(event.get("number")), MetaType.SERVICE);
		}
		return metas;
	}
}
