/*
 * Connection factory for isc_hub that inherits everything from SelfConnectionFactory except the
 * metadata list, which it takes from EventSrcUtil.getList instead of from the parent class.
 */
package kd.isc.iscb.platform.core.connector.ischub;

import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.self.SelfConnectionFactory;
import kd.isc.iscb.util.connector.server.MetaType;

/**
 * 连接类型isc_hub（集成资源事件中心）：元数据为本平台的事件源（集成资源），订阅其事件与本平台单据事件相同。
 */
public class IscHubConnectionFactory extends SelfConnectionFactory {

	@Override
	public Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
		return EventSrcUtil.getList();
	}
}
