package kd.isc.iscb.util.misc;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.isc.iscb.util.dt.D;

public class ReflectionUtil {

	/**
	 * A new instance of the named class through its public no-argument constructor.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T newInstance(String className) {
		try {
			return (T) Class.forName(className).getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw D.e(e);
		}
	}

	/**
	 * Every interface the object's class implements, including those of its super classes and
	 * super interfaces.
	 */
	public static Class<?>[] getInterfaces(Object obj) {
		Set<Class<?>> set = new LinkedHashSet<>();
		for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
			addInterfaces(c, set);
		}
		return set.toArray(new Class<?>[0]);
	}

	private static void addInterfaces(Class<?> c, Set<Class<?>> set) {
		for (Class<?> i : c.getInterfaces()) {
			if (set.add(i)) {
				addInterfaces(i, set);
			}
		}
	}
}
