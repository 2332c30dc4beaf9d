/*
 * Name-to-value variable store used by scripts and the contexts that chain them.
 */
package kd.isc.iscb.util.script.context;

/**
 * 脚本变量作用域：按名称读写变量。
 */
public interface Context {

	/**
	 * 不含任何变量、也不接受写入的作用域。
	 */
	Context EMPTY = new Context() {

		@Override
		public Object get(String name) {
			return null;
		}

		@Override
		public boolean set(String name, Object value) {
			return false;
		}

		@Override
		public boolean contains(String name) {
			return false;
		}
	};

	/**
	 * A null result can mean either a missing name or a stored null; contains distinguishes them.
	 */
	Object get(String name);

	/**
	 * @return false 表示本作用域不接受该变量
	 */
	boolean set(String name, Object value);

	boolean contains(String name);
}
