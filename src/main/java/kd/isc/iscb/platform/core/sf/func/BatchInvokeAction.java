/*
 * Script function that passes a whole list of records to the connection factory's batch business
 * action.
 */
package kd.isc.iscb.platform.core.sf.func;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;

/**
 * batchInvokeAction(连接, 实体, 数据列表, 主键字段, 操作[, 操作参数[, 代理用户]])：对多条数据批量执行业务操作，返回各条的结果。
 */
public class BatchInvokeAction extends ConnectionFunction {
	public BatchInvokeAction() {
		super(5, 7);
	}

	@Override
	public String name() {
		return "batchInvokeAction";
	}

	@SuppressWarnings("unchecked")
	@Override
	Object call(ConnectionWrapper cn, Object[] args) {
		// The arguments are, in order, entity, data list, key field and operation. The operation
		// parameters and the proxy user are optional and become null when omitted.
		return cn.getFactory().doBatchBizAction(cn, D.s(args[1]), (List<Map<String, Object>>) args[2], D.s(args[3]),
				JUDGE_BY_NUMBER, D.s(args[4]), (Map<String, Object>) arg(args, 5), D.s(arg(args, 6)));
	}
}
