/*
 * Starts workflows through ExecuteWfUtil.initiateWorkflow for the entity, operation and bill ids,
 * with proxy user and extra parameters optional.
 */
package kd.isc.iscb.platform.core.fn.wf;

import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.connector.self.ExecuteWfUtil;
import kd.isc.iscb.util.dt.D;

/**
 * InitiateWorkflow(实体, 操作, 单据 id 或列表[, 代理用户[, 扩展参数]])：为尚无流程的单据发起工作流，返回这些单据 id。
 */
public class InitiateWorkflow extends WorkflowFunction {

	@Override
	public String name() {
		return "InitiateWorkflow";
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		List<String> ids = ids(args[2]);
		ExecuteWfUtil.initiateWorkflow(D.s(args[0]), D.s(args[1]), ids, args.length > 3 ? D.s(args[3]) : null,
				args.length > 4 ? (Map<String, Object>) args[4] : null);
		// Returns the normalized id list that was passed in, not a result of the call.
		return ids;
	}
}
