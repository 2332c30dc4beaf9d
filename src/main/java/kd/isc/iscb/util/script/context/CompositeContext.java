/*
 * Chains several Contexts in array order, so earlier contexts shadow later ones on both read and
 * write.
 */
package kd.isc.iscb.util.script.context;

/**
 * 按顺序查找的作用域链：读取取第一个含该变量的作用域；写入先写含该变量的作用域，否则写第一个接受的作用域。
 */
public class CompositeContext implements Context {

	private final Context[] contexts;

	public CompositeContext(Context[] contexts) {
		this.contexts = contexts;
	}

	@Override
	public Object get(String name) {
		for (Context c : contexts) {
			if (c.contains(name)) {
				return c.get(name);
			}
		}
		// Also returns null when a found variable holds null; use contains to tell these apart.
		return null;
	}

	@Override
	public boolean set(String name, Object value) {
		for (Context c : contexts) {
			if (c.contains(name)) {
				// The first context that has the name decides, even if it refuses the write; later
				// contexts are not tried.
				return c.set(name, value);
			}
		}
		// For a new name, the first context that accepts it keeps it; false means every context
		// refused.
		for (Context c : contexts) {
			if (c.set(name, value)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean contains(String name) {
		for (Context c : contexts) {
			if (c.contains(name)) {
				return true;
			}
		}
		return false;
	}
}
