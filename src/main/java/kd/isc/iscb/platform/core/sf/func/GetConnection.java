/*
 * Script function that resolves a data source by id or by code and opens a connection to its
 * database link; the script that calls it holds the returned connection.
 */
package kd.isc.iscb.platform.core.sf.func;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * getConnection(数据源编码或 id)：打开数据源的连接，由脚本关闭。
 */
public class GetConnection implements NativeFunction {

	@Override
	public String name() {
		return "getConnection";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// Exactly one non-null argument is accepted.
		if (args.length != 1 || args[0] == null) {
			throw new IscBizException(ResManager.loadKDString("getConnection 需要一个参数：数据源编码或 id。", "GetConnection_0",
					"isc-iscb-platform-core", new Object[0]));
		}
		// A Number is looked up as an id and anything else by its string form, so the string "42"
		// is looked up as a code, not as id 42.
		DataSource ds = args[0] instanceof Number ? DataSource.get(((Number) args[0]).longValue())
				: DataSource.get(args[0].toString());
		if (ds == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("数据源（%s）不存在。", "GetConnection_1",
					"isc-iscb-platform-core", new Object[0]), args[0]));
		}
		return ConnectionManager.getConnection(ds.getDbLink());
	}
}
