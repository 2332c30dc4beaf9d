/*
 * Wraps a custom function's script as a NativeFunction. The body is compiled once, in the
 * constructor. Each call binds the arguments to parameter names by position and evaluates the
 * compiled script with those variables.
 */
package kd.isc.iscb.platform.core.fn;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 自定义函数（isc_custom_function）：以参数名绑定调用参数后运行函数的脚本，结果为脚本的返回值。
 */
public class ScriptFunction implements NativeFunction {
	private final String name;
	private final List<String> params;
	private final Script script;

	ScriptFunction(String name, List<String> params, String script) {
		this.name = name;
		this.params = params;
		this.script = Script.compile(script);
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// The argument count must match exactly; no defaults or extra arguments are accepted.
		if (args.length != params.size()) {
			throw new IscBizException(String.format(ResManager.loadKDString("函数（%1$s）要求%2$s个参数，实际提供了%3$s个。",
					"ScriptFunction_0", "isc-iscb-platform-core", new Object[0]), name, params.size(), args.length));
		}
		Map<String, Object> vars = new HashMap<String, Object>();
		// For params [a, b] and args [1, 2], the script sees a=1 and b=2. A repeated parameter
		// name keeps the later argument.
		for (int i = 0; i < args.length; i++) {
			vars.put(params.get(i), args[i]);
		}
		return script.eval(vars);
	}
}
