/*
 * Holds script source, a copy of its compile context, the global registry to use and, when the
 * text is a script, the program compiled by LifeScriptEngine. eval wraps a Map into a MapContext
 * and hands everything to LifeScriptEngine.run. A Script without a program simply returns its
 * source. Static helpers fill the shared registries that every later compiled script sees.
 */
package kd.isc.iscb.util.script;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.isc.iscb.util.script.accessor.TestedBeforeNameAccessor;
import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscb.util.script.context.MapContext;
import kd.isc.iscb.util.script.core.Storer;

/**
 * 编译后的脚本。编译上下文中的名称绑定函数、值或 Reference（执行时从执行上下文取值）；
 * 执行时以执行上下文为变量作用域和 this，结果为顶层 return 的值或末尾表达式语句的值。
 */
public class Script {

	private final String source;
	private final Map<String, Object> context;
	private final Map<String, Object> globals;
	private final org.mozilla.javascript.Script program;

	private Script(String source, Map<String, Object> context, Map<String, Object> globals, boolean isScript) {
		this.source = source == null ? "" : source;
		// The caller's map is copied, so later changes to it do not reach an already compiled
		// script.
		this.context = context == null ? Collections.<String, Object>emptyMap() : new HashMap<String, Object>(context);
		this.globals = globals;
		// A null program marks plain text; eval then returns the source unchanged.
		this.program = isScript ? LifeScriptEngine.compile(this.source) : null;
	}

	public static Script compile(String script) {
		return compile(script, null);
	}

	public static Script compile(String script, Map<String, Object> ctx) {
		return new Script(script, ctx, LifeScriptEngine.GLOBALS, true);
	}

	/**
	 * 简单脚本（只用 registerSimpleEngine 注册的函数）：以 $ 开头为变量路径，&lt;% ... %&gt; 包裹的为脚本，其他为原样文本
	 */
	public static Script compileSimpleScript(String script) {
		String s = script == null ? "" : script.trim();
		// The tags are stripped from the trimmed text; for example "<% a+1 %>" compiles " a+1 ".
		if (s.startsWith("<%") && s.endsWith("%>")) {
			return new Script(s.substring(2, s.length() - 2), null, LifeScriptEngine.SIMPLE_GLOBALS, true);
		}
		// Otherwise the untrimmed text is kept, and it is compiled only if the trimmed text starts
		// with "$"; "  hello" stays literal text.
		return new Script(script, null, LifeScriptEngine.SIMPLE_GLOBALS, s.startsWith("$"));
	}

	public Object eval() {
		// A fresh map per call, so values assigned during one run never leak into the next.
		return eval(new HashMap<String, Object>());
	}

	public Object eval(Map<String, Object> ctx) {
		return eval(new MapContext(ctx));
	}

	public Object eval(Context ctx) {
		if (program == null) {
			return source;
		}
		return LifeScriptEngine.run(program, source, context, globals, ctx);
	}

	/**
	 * 把脚本（变量路径，如 a.b[0].c）作为赋值目标
	 */
	public Storer asSetter() {
		// Simple scripts have an empty compile context, so their setters never use the
		// tested-before mode.
		return new Storer(source, context.get(".") instanceof TestedBeforeNameAccessor);
	}

	public Object getProgram() {
		return source;
	}

	/**
	 * JSON 文本解析为 Map/List（保持键的顺序）；非文本原样返回
	 */
	public static Object parseJson(Object json) {
		if (json instanceof CharSequence) {
			return JSON.parse(json.toString(), Feature.OrderedField);
		}
		return json;
	}

	/**
	 * 注册全局函数或工具，脚本中按其 name() 调用
	 */
	public static void register(Object fn) {
		// GLOBALS is shared by all scripts compiled through compile; registering the same name
		// again replaces the earlier entry.
		LifeScriptEngine.GLOBALS.put(LifeScriptEngine.nameOf(fn), fn);
	}

	public static void register(String name, Object value) {
		LifeScriptEngine.GLOBALS.put(name, value);
	}

	public static void registerSimpleEngine(Object fn) {
		LifeScriptEngine.SIMPLE_GLOBALS.put(LifeScriptEngine.nameOf(fn), fn);
	}

	@Override
	public String toString() {
		return source;
	}
}
