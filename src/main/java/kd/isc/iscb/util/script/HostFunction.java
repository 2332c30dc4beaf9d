/*
 * Wraps a NativeFunction so that scripts can call it directly or with new. invoke converts each
 * script argument with LifeScriptEngine.toJava, and takes the ScriptContext from the top-level
 * scope when that scope is a Scope. It then passes both to the function. For a plain call, the
 * result goes back to the script through LifeScriptEngine.toScript.
 */
package kd.isc.iscb.util.script;

import javax.script.ScriptContext;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;

import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.except.UneatableException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本中可调用的 NativeFunction：参数转为 Java 值，并收到当前执行上下文。
 */
class HostFunction extends HostObject implements Function {

	private static final long serialVersionUID = 1L;

	HostFunction(Scriptable scope, NativeFunction fn) {
		super(scope, fn);
	}

	@Override
	public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		return LifeScriptEngine.toScript(scope, invoke(scope, args));
	}

	private Object invoke(Scriptable scope, Object[] args) {
		Object[] a = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			a[i] = LifeScriptEngine.toJava(args[i]);
		}
		Scriptable top = ScriptableObject.getTopLevelScope(scope);
		// When the top-level scope is not a Scope, the function receives a null context.
		ScriptContext ctx = top instanceof Scope ? ((Scope) top).context : null;
		try {
			return ((NativeFunction) javaObject).call(ctx, a);
		} catch (RhinoException | TaskCancelException | UneatableException e) {
			throw e;
		} catch (RuntimeException e) {
			// 函数的错误可由脚本的 catch 捕获；未被捕获时执行结果还原为原异常
			throw new WrappedException(e);
		}
	}

	@Override
	public Scriptable construct(org.mozilla.javascript.Context cx, Scriptable scope, Object[] args) {
		Object r = invoke(scope, args);
		// new must produce an object, so a null result raises a script TypeError that names the
		// function.
		if (r == null) {
			throw ScriptRuntime.typeError(((NativeFunction) javaObject).name() + " returned null");
		}
		Object v = LifeScriptEngine.toScript(scope, r);
		// A result that toScript does not turn into a Scriptable is wrapped in a new HostObject.
		return v instanceof Scriptable ? (Scriptable) v : new HostObject(scope, r);
	}
}
