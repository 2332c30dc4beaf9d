/*
 * Connection to the platform itself. It delegates to a shared SelfConnectionFactory and answers
 * table info and SQL queries locally.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.io.ListAsReader;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * 本平台自身（当前账套）的连接。无参构造的连接没有连接配置，代表当前账套。
 */
public class SelfConnection extends ConnectionWrapper {

	private static final SelfConnectionFactory FACTORY = new SelfConnectionFactory();

	public SelfConnection() {
		// All no-argument connections share one static factory and carry no configuration.
		this(FACTORY, null);
	}

	SelfConnection(SelfConnectionFactory factory, DynamicObject cfg) {
		super(factory, cfg);
	}

	@Override
	public Map<String, Object> getTableInfo(String tableName) {
		return TableInfo.get(tableName);
	}

	/**
	 * 在本平台自己的数据库上查询（如事件队列的统计），结果读完后即释放数据库连接。
	 */
	@Override
	public ObjectReader<DataRow> executeQuery(String sql, List<Object> values, List<Integer> types) {
		Connection cn = TX.getConnection("ISCB", true);
		try {
			// The whole result is read into a list before the connection is closed, so the
			// returned reader holds no database resource but keeps all rows in memory.
			return new ListAsReader<>(DbUtil.executeList(cn, sql, values, types));
		} finally {
			DbUtil.close(cn);
		}
	}
}
