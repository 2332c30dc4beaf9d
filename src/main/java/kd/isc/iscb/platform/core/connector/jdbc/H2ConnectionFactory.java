/*
 * Builds an H2 JDBC URL from the connection record and opens it with DriverManager, using the
 * stored user and password.
 */
package kd.isc.iscb.platform.core.connector.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.JdbcConnectionFactory;
import kd.isc.iscb.util.dt.D;

/**
 * H2数据库连接：填了服务器地址时走TCP服务，否则按数据库名打开本机（嵌入式）数据库。
 */
public class H2ConnectionFactory extends JdbcConnectionFactory {

	@Override
	protected Connection openConnection(DynamicObject cfg) throws SQLException {
		String ip = D.s(cfg.get("server_ip"));
		String db = D.s(cfg.get("database_name"));
		String url = ip == null ? "jdbc:h2:" + db : "jdbc:h2:tcp://" + ip + ':' + D.i(cfg.get("server_port")) + '/' + db;
		return DriverManager.getConnection(url, D.s(cfg.get("user")), D.s(cfg.get("password")));
	}
}
