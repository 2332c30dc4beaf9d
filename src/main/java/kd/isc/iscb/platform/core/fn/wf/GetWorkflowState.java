/*
 * Normalizes args[0] to a list of instance ids with ids, asks ExecuteWfUtil.getWorkflowState for
 * them and returns the results as maps via toMaps.
 */
package kd.isc.iscb.platform.core.fn.wf;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.connector.self.ExecuteWfUtil;

/**
 * GetWorkflowState(流程实例 id 或列表)：各工作流实例的信息。
 */
public class GetWorkflowState extends WorkflowFunction {

	@Override
	public String name() {
		return "GetWorkflowState";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		return toMaps(ExecuteWfUtil.getWorkflowState(ids(args[0])));
	}
}
