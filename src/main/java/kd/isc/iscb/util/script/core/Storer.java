/*
 * Parses an assignment path such as a.b[0]['k'] once into a root name and a list of keys: a String
 * for a dotted or quoted key, an Integer for a digit index. set then walks that list against a
 * Context. Each level is read with LifeScriptEngine.getProperty, and the last key is written with
 * setProperty. The create flag decides whether a missing intermediate level is created or reported
 * as an error.
 */
package kd.isc.iscb.util.script.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.script.LifeScriptEngine;
import kd.isc.iscb.util.script.context.Context;

/**
 * 赋值目标：变量路径 a.b[0].c，把值写入上下文中该路径处。
 */
public class Storer {

	private final String text;
	private final String root;
	private final List<Object> path = new ArrayList<Object>();
	private final boolean create;

	/**
	 * @param create 为 true 时逐级检查路径，缺少的中间对象新建（下一级为下标时为列表，否则为 Map）
	 */
	public Storer(String text, boolean create) {
		this.text = text.trim();
		this.create = create;
		// The root must be a non-empty run of identifier characters, and name throws otherwise, so
		// text that starts with '.' or '[' is refused.
		int i = name(0);
		root = this.text.substring(0, i);
		while (i < this.text.length()) {
			char c = this.text.charAt(i);
			if (c == '.') {
				int j = name(i + 1);
				path.add(this.text.substring(i + 1, j));
				i = j;
			} else if (c == '[') {
				int j = this.text.indexOf(']', i);
				// A missing ']' gives an empty key, which matches neither accepted form and ends
				// in notPath.
				String key = j < 0 ? "" : this.text.substring(i + 1, j).trim();
				// For example, [0] becomes Integer 0, and ['x'] or ["x"] becomes String x. The
				// quote must be the same at both ends, so ['x"] and a one-character key are
				// refused.
				if (key.matches("\\d+")) {
					path.add(Integer.valueOf(key));
				} else if (key.length() > 1 && (key.charAt(0) == '"' || key.charAt(0) == '\'')
						&& key.charAt(key.length() - 1) == key.charAt(0)) {
					path.add(key.substring(1, key.length() - 1));
				} else {
					throw notPath();
				}
				i = j + 1;
			} else {
				throw notPath();
			}
		}
	}

	/**
	 * Returns the index just past the identifier characters that start at from. An empty run
	 * throws, which also catches a trailing dot as in "a." and a dot followed by '['.
	 */
	private int name(int from) {
		int i = from;
		while (i < text.length() && (Character.isJavaIdentifierPart(text.charAt(i)))) {
			i++;
		}
		if (i == from) {
			throw notPath();
		}
		return i;
	}

	private IllegalArgumentException notPath() {
		return new IllegalArgumentException(String.format(
				ResManager.loadKDString("“%s”不是可赋值的变量路径。", "Storer_0", "isc-iscb-platform-core", new Object[0]), text));
	}

	/**
	 * With no path, the root variable is replaced directly. Otherwise every key but the last is
	 * read, and a missing level is made by newChild and stored back before descending. The last
	 * key is then written, and a false return from setProperty becomes an error that names the
	 * whole path text.
	 */
	public void set(Context ctx, Object value) {
		if (path.isEmpty()) {
			ctx.set(root, value);
			return;
		}
		Object target = ctx.get(root);
		if (target == null) {
			// newChild(0) looks at the first key, so a[0].b with create on starts a as an
			// ArrayList, while a.b starts it as a LinkedHashMap.
			target = newChild(0);
			ctx.set(root, target);
		}
		for (int i = 0; i < path.size() - 1; i++) {
			// Integer indexes are turned into their decimal text, so getProperty and setProperty
			// always receive string keys.
			String key = String.valueOf(path.get(i));
			Object child = LifeScriptEngine.getProperty(target, key);
			if (child == null) {
				// The container kind is chosen by the key that will be applied to it next (index i
				// + 1), not by the key it is stored under.
				child = newChild(i + 1);
				LifeScriptEngine.setProperty(target, key, child);
			}
			target = child;
		}
		if (!LifeScriptEngine.setProperty(target, String.valueOf(path.get(path.size() - 1)), value)) {
			throw new IllegalArgumentException(String.format(
					ResManager.loadKDString("无法给“%s”赋值。", "Storer_1", "isc-iscb-platform-core", new Object[0]), text));
		}
	}

	/**
	 * i is the index of the key about to be applied to the new container. The error message
	 * therefore names the root when i is 0, and otherwise the key before it, which is the one
	 * whose value was null.
	 */
	private Object newChild(int i) {
		if (!create) {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("“%1$s”中的“%2$s”为空。", "Storer_2",
					"isc-iscb-platform-core", new Object[0]), text, i == 0 ? root : path.get(i - 1)));
		}
		return path.get(i) instanceof Integer ? new ArrayList<Object>() : new LinkedHashMap<String, Object>();
	}

	@Override
	public String toString() {
		return text;
	}
}
