/*
 * Opens a connection to the platform's own database by asking TX under the iscb name, and the cfg
 * record is ignored.
 */
package kd.isc.iscb.platform.core.connector.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.connector.JdbcConnectionFactory;

/**
 * 当前数据库（本平台自己的业务库）连接。
 */
public class CurrentDbConnectionFactory extends JdbcConnectionFactory {

	@Override
	protected Connection openConnection(DynamicObject cfg) throws SQLException {
		Connection cn = TX.__getAloneConnection("iscb", false, null);
		// Auto-commit is forced on, so each statement commits by itself without an enclosing
		// transaction.
		cn.setAutoCommit(true);
		return cn;
	}
}
