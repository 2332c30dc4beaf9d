/*
 * A flow node that calls a NativeFunction obtained from a Resource. Each invoke evaluates the
 * parameter map against the current execution and passes the values positionally, in map iteration
 * order. The return value is stored through the optional ExprSetter.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.util.ExprUtil;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 调用函数的节点：按参数表达式求出参数，调用函数，结果写入结果变量。
 */
public class ApiFunctionApplication implements Application {
	private final Resource api;
	private final Map<String, Object> params;
	private final ExprSetter result;

	/**
	 * @param api 可调用的资源（服务流程、接口、自定义函数）
	 * @param params 参数名 → 表达式（ExprGetter）或固定值，按顺序作为函数的参数
	 * @param result 结果变量，可为空
	 */
	public ApiFunctionApplication(Resource api, Map<String, Object> params, ExprSetter result) {
		this.api = api;
		this.params = params;
		this.result = result;
	}

	/**
	 * There is nothing to prepare; all evaluation happens in invoke.
	 */
	@Override
	public void compile(VariableScope scope) {
	}

	@Override
	public void invoke(Execution e) {
		// api.eval(null) must yield a NativeFunction, otherwise the cast throws
		// ClassCastException.
		NativeFunction function = (NativeFunction) api.eval(null);
		// Parameter names are dropped and only their order counts; the function receives a null
		// ScriptContext.
		Object value = function.call(null, getInputMap(e, params).values().toArray());
		if (result != null) {
			result.set(e, value);
		}
	}

	/**
	 * 求出各参数的值：表达式按执行求值，其他原样（null 仍为 null）
	 */
	public static Map<String, Object> getInputMap(Execution e, Map<String, Object> params) {
		// The map is insertion-ordered, so the value order follows the iteration order of params.
		Map<String, Object> values = new LinkedHashMap<String, Object>(params.size());
		for (Entry<String, Object> entry : params.entrySet()) {
			values.put(entry.getKey(), ExprUtil.evalAssignValue(e, entry.getValue()));
		}
		return values;
	}
}
