/*
 * Immutable holder for a variable name, built through a static factory; its text form is the bare
 * name, so printing a Reference shows the variable it reads.
 */
package kd.isc.iscb.util.script.core;

/**
 * 编译期占位的变量：执行时从执行上下文按名称取值。
 */
public final class Reference {

	private final String name;

	private Reference(String name) {
		this.name = name;
	}

	public static Reference create(String name) {
		return new Reference(name);
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
