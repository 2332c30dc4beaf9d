/*
 * Resolves script variable names for one run on behalf of Rhino. raw looks in this order:
 * assignments kept here, a Reference's target in the run context, the run context, the compile
 * context, then globals. It returns the NONE sentinel only when nothing matches, so a name bound
 * to null still counts as found. value also evaluates Evaluator bindings against the shared
 * RunContext. get and put convert values through LifeScriptEngine. RunContext gives native
 * functions the same variables, checking the caller's nested scopes first.
 */
package kd.isc.iscb.util.script;

import java.util.HashMap;
import java.util.Map;

import javax.script.SimpleScriptContext;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscb.util.script.core.Evaluator;
import kd.isc.iscb.util.script.core.Reference;

/**
 * 一次执行的顶层作用域。名称依次查：脚本自己的变量、执行上下文（编译上下文中的 Reference 也从这里取）、
 * 编译上下文、全局注册，最后是语言内置对象。未声明的赋值写入执行上下文，不接受时留在脚本自己的变量中。
 */
class Scope extends ScriptableObject {

	private static final long serialVersionUID = 1L;
	/**
	 * Sentinel distinct from null, so "not found" and "bound to null" stay apart in has and get.
	 */
	private static final Object NONE = new Object();

	private final Context ctx;
	private final Map<String, Object> compileCtx;
	private final Map<String, Object> globals;
	/**
	 * Holds assignments the run context refused; once a name is here, every later write to it also
	 * stays here.
	 */
	private final Map<String, Object> locals = new HashMap<String, Object>();
	final RunContext context = new RunContext(this);

	Scope(Context ctx, Map<String, Object> compileCtx, Map<String, Object> globals) {
		this.ctx = ctx;
		this.compileCtx = compileCtx;
		this.globals = globals;
	}

	private Object raw(String name) {
		if (locals.containsKey(name)) {
			return locals.get(name);
		}
		Object c = compileCtx.get(name);
		// A Reference is followed before ctx.contains is checked, so a compile-context alias wins
		// over a run variable of the same name.
		if (c instanceof Reference) {
			return ctx.get(((Reference) c).getName());
		}
		if (ctx.contains(name)) {
			return ctx.get(name);
		}
		// containsKey also catches compile bindings whose value is null, which get alone cannot
		// tell from absence.
		if (c != null || compileCtx.containsKey(name)) {
			return c;
		}
		return globals.containsKey(name) ? globals.get(name) : NONE;
	}

	private Object value(String name) {
		Object v = raw(name);
		// Evaluators run on every read with the top-level RunContext; their results are never
		// cached.
		return v instanceof Evaluator ? ((Evaluator) v).eval(context) : v;
	}

	private void set(String name, Object value) {
		Object c = compileCtx.get(name);
		String key = c instanceof Reference ? ((Reference) c).getName() : name;
		// ctx receives the Reference's target key, but locals uses the plain name; a name already
		// in locals skips ctx entirely.
		if (locals.containsKey(name) || !ctx.set(key, value)) {
			locals.put(name, value);
		}
	}

	@Override
	public String getClassName() {
		return "global";
	}

	@Override
	public boolean has(String name, org.mozilla.javascript.Scriptable start) {
		return raw(name) != NONE;
	}

	@Override
	public Object get(String name, org.mozilla.javascript.Scriptable start) {
		// When the name is found, value calls raw a second time to resolve it.
		return raw(name) == NONE ? NOT_FOUND : LifeScriptEngine.toScript(this, value(name));
	}

	@Override
	public void put(String name, org.mozilla.javascript.Scriptable start, Object value) {
		set(name, LifeScriptEngine.toJava(value));
	}

	@Override
	public void delete(String name) {
		// Only locals are removed, so a name still bound in ctx, the compile context or globals
		// stays visible after delete.
		locals.remove(name);
	}

	/**
	 * 在 start（调用处的作用域，如函数的变量对象）看到的执行上下文
	 */
	RunContext contextAt(Scriptable start) {
		// Calls made at top level share the single context field; calls from inside a function get
		// a fresh RunContext bound to that function's scope.
		return start == this ? context : new RunContext(start);
	}

	/**
	 * 传给 NativeFunction 与 Evaluator 的执行上下文，按名称读写本次执行的变量；读时先查调用处的 var 等局部名称
	 */
	final class RunContext extends SimpleScriptContext implements Context {

		private final Scriptable start;

		RunContext(Scriptable start) {
			this.start = start;
		}

		private Scriptable local(String name) {
			// The walk stops at this Scope, so only the nested function or block scopes between
			// start and the top are searched; top-level names are left to raw.
			for (Scriptable s = start; s != null && s != Scope.this; s = s.getParentScope()) {
				if (s.has(name, s)) {
					return s;
				}
			}
			return null;
		}

		@Override
		public Object getAttribute(String name) {
			Scriptable s = local(name);
			if (s != null) {
				return LifeScriptEngine.toJava(s.get(name, s));
			}
			// Unknown names give null rather than NOT_FOUND, because this is the Java-side view.
			return raw(name) == NONE ? null : value(name);
		}

		@Override
		public Object getAttribute(String name, int scope) {
			return getAttribute(name);
		}

		@Override
		public void setAttribute(String name, Object value, int scope) {
			Scope.this.set(name, value);
		}

		@Override
		public int getAttributesScope(String name) {
			// Every visible name reports ENGINE_SCOPE, including compile-context and global names.
			return contains(name) ? ENGINE_SCOPE : -1;
		}

		@Override
		public Object get(String name) {
			return getAttribute(name);
		}

		@Override
		public boolean set(String name, Object value) {
			Scope.this.set(name, value);
			// Always true, because Scope.set falls back to locals when ctx refuses.
			return true;
		}

		@Override
		public boolean contains(String name) {
			return local(name) != null || raw(name) != NONE;
		}
	}
}
