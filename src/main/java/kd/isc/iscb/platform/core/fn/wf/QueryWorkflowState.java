/*
 * Normalizes bill ids with ids, looks them up with ExecuteWfUtil.getStatusByIds and converts each
 * WorkflowInfo into a map with toMaps.
 */
package kd.isc.iscb.platform.core.fn.wf;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.connector.self.ExecuteWfUtil;

/**
 * QueryWorkflowState(单据 id 或列表)：各单据的工作流实例信息（没有流程的单据不列出）。
 */
public class QueryWorkflowState extends WorkflowFunction {

	@Override
	public String name() {
		return "QueryWorkflowState";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		return toMaps(ExecuteWfUtil.getStatusByIds(ids(args[0])));
	}
}
