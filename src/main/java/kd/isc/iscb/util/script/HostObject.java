/*
 * Exposes a Java object to scripts and routes lookups through LifeScriptEngine. For containers (a
 * script Context, Map, List or AbstractToolKit), a property known to LifeScriptEngine wins.
 * Otherwise Java members come first, then a tool function for the object, then the engine's
 * property access; for a Context, any remaining name is still asked of the engine. Writes go
 * through LifeScriptEngine.setProperty and fall back to the Java side only when it returns false.
 * Numeric indexes on containers become string names.
 */
package kd.isc.iscb.util.script;

import java.util.List;
import java.util.Map;

import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;

import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscb.util.script.core.AbstractToolKit;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本中的 Java 对象：作用域、Map、列表、工具按属性访问；其他对象依次查 Java 成员、适用于该对象的工具函数、
 * 已注册的属性访问方式。作用域中没有的名称也交给作用域的 get（由它决定返回空或报错）。
 */
class HostObject extends NativeJavaObject {

	private static final long serialVersionUID = 1L;

	HostObject(Scriptable scope, Object obj) {
		super(scope, obj, obj.getClass());
	}

	private boolean isContainer() {
		return javaObject instanceof Context || javaObject instanceof Map || javaObject instanceof List
				|| javaObject instanceof AbstractToolKit;
	}

	@Override
	public boolean has(String name, Scriptable start) {
		return LifeScriptEngine.hasProperty(javaObject, name) || super.has(name, start)
				|| LifeScriptEngine.toolOf(javaObject, name) != null;
	}

	@Override
	public Object get(String name, Scriptable start) {
		// For containers, a property the engine knows is returned before any Java member of the
		// same name.
		if (isContainer() && LifeScriptEngine.hasProperty(javaObject, name)) {
			return LifeScriptEngine.toScript(getParentScope(), LifeScriptEngine.getProperty(javaObject, name));
		}
		if (super.has(name, start)) {
			return super.get(name, start);
		}
		NativeFunction tool = LifeScriptEngine.toolOf(javaObject, name);
		if (tool != null) {
			// Each lookup of a tool creates a new HostFunction bound to the parent scope.
			return new HostFunction(getParentScope(), tool);
		}
		// A Context passes even unknown names to getProperty instead of returning NOT_FOUND.
		return LifeScriptEngine.hasProperty(javaObject, name) || javaObject instanceof Context
				? LifeScriptEngine.toScript(getParentScope(), LifeScriptEngine.getProperty(javaObject, name))
				: NOT_FOUND;
	}

	@Override
	public void put(String name, Scriptable start, Object value) {
		// The value is converted to Java before the engine tries to set it; super.put receives the
		// original script value.
		if (!LifeScriptEngine.setProperty(javaObject, name, LifeScriptEngine.toJava(value))) {
			super.put(name, start, value);
		}
	}

	@Override
	public boolean has(int index, Scriptable start) {
		// For example, reading index 0 on a List container becomes a lookup of the name "0".
		return isContainer() ? has(String.valueOf(index), start) : super.has(index, start);
	}

	@Override
	public Object get(int index, Scriptable start) {
		return isContainer() ? get(String.valueOf(index), start) : super.get(index, start);
	}

	@Override
	public void put(int index, Scriptable start, Object value) {
		// Index writes always use the string form, even for objects that are not containers.
		put(String.valueOf(index), start, value);
	}

	@Override
	public Object[] getIds() {
		if (javaObject instanceof Map) {
			return ((Map<?, ?>) javaObject).keySet().toArray();
		}
		if (javaObject instanceof List) {
			// A List reports the indexes 0 through size - 1 as its ids.
			Object[] ids = new Object[((List<?>) javaObject).size()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = i;
			}
			return ids;
		}
		return super.getIds();
	}
}
