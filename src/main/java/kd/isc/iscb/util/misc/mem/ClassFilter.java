package kd.isc.iscb.util.misc.mem;

/**
 * Names classes whose instances are not counted when the size of a value is measured.
 */
public abstract class ClassFilter {

	public abstract boolean isIgnored(Class<?> clazz);
}
