package kd.isc.iscb.platform.core.connector.self;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

/**
 * 本平台自身（当前账套）的连接。无参构造的连接没有连接配置，代表当前账套。
 */
public class SelfConnection extends ConnectionWrapper {

	private static final SelfConnectionFactory FACTORY = new SelfConnectionFactory();

	public SelfConnection() {
		this(FACTORY, null);
	}

	SelfConnection(SelfConnectionFactory factory, DynamicObject cfg) {
		super(factory, cfg);
	}

	@Override
	public Map<String, Object> getTableInfo(String tableName) {
		return TableInfo.get(tableName);
	}
}
