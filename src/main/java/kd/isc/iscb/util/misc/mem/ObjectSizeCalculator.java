package kd.isc.iscb.util.misc.mem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Which objects the size of a value leaves out: those marked ObjectSizeIgnored and instances of
 * the classes a registered filter names.
 */
public class ObjectSizeCalculator {

	private static final List<ClassFilter> filters = new CopyOnWriteArrayList<>();

	public static void registerFilter(ClassFilter filter) {
		filters.add(filter);
	}

	public static boolean isIgnored(Object value) {
		if (value instanceof ObjectSizeIgnored) {
			return true;
		}
		for (ClassFilter f : filters) {
			if (f.isIgnored(value.getClass())) {
				return true;
			}
		}
		return false;
	}
}
