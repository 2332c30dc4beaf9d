/*
 * A script function that describes a process instance as an insertion-ordered map. The instance
 * record is either loaded by the id in the first argument or taken from the $process attribute of
 * the script context. The flow runtime is then rebuilt from the record's context_tag JSON, so
 * output variables can be read from it.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.webapi.DynamicObjectContext;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数 ServiceFlowProcess([procInstId])：流程实例的编号、状态、错误信息和输出变量；不给 id 时为当前流程实例。
 */
public final class ServiceFlowProcess implements NativeFunction {
	/**
	 * The single shared instance; the private constructor keeps it the only one.
	 */
	public static final ServiceFlowProcess SERVICE_FLOW_PROCESS = new ServiceFlowProcess();

	private ServiceFlowProcess() {
	}

	@Override
	public String name() {
		return "ServiceFlowProcess";
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		DynamicObject proc;
		if (args.length > 0) {
			// The first argument is converted with D.l; any further arguments are ignored.
			proc = BusinessDataServiceHelper.loadSingle(D.l(args[0]), "isc_sf_proc_inst");
		} else {
			Object current = ctx.getAttribute("$process");
			// This fails when the context has no $process attribute or the attribute holds some
			// other type.
			if (!(current instanceof DynamicObjectContext)) {
				throw new IllegalArgumentException(ResManager.loadKDString("当前不在服务流程中，请传入流程实例 id。",
						"ServiceFlowProcess_0", "isc-iscb-platform-core", new Object[0]));
			}
			proc = ((DynamicObjectContext) current).getDynamicObject();
		}
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("id", proc.getLong("id"));
		result.put("number", proc.getString("number"));
		result.put("state", proc.getString("state"));
		result.put("error_message", proc.getString("error_message"));
		// The runtime is restored from the stored context_tag JSON, using the flow found by
		// flow_id, so the outputs are values as last saved in the record.
		FlowRuntime runtime = ServiceFlowParser.getFlow(proc.getLong("flow_id"))
				.fromJson((Map<String, Object>) Json.toObject(proc.getString("context_tag")));
		Map<String, Object> outputs = new LinkedHashMap<String, Object>();
		// Only the flow's output variables are included, in the order getOutputVariables returns
		// them.
		for (String name : ServiceFlowParser.getOutputVariables(runtime.getFlow())) {
			outputs.put(name, runtime.get(name));
		}
		result.put("outputs", outputs);
		return result;
	}
}
