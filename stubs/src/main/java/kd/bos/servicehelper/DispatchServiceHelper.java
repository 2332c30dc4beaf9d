// Stand-in for the host platform's micro-service dispatch: a service is called by reflection inside this JVM when
// its class is here (a service registered in ServiceFactory, or a service named by its class name); any other
// service gives a clear error.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kd.bos.exception.KDException;
import kd.bos.service.ServiceFactory;

public class DispatchServiceHelper {
	public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
		return invokeService(cloudId, appId, serviceName, methodName, params);
	}

	public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
		return invokeService("bos", appId, serviceName, methodName, params);
	}

	/**
	 * cloudId and appId are used here only in the error message; the host uses them to find the
	 * app whose service it calls.
	 */
	public static Object invokeService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
		String impl = ServiceFactory.getServiceClassName(serviceName);
		Class<?> cls;
		try {
			cls = Class.forName(impl != null ? impl : serviceName);
		} catch (ClassNotFoundException e) {
			throw new KDException("service " + cloudId + "/" + appId + "/" + serviceName + " is not available on this machine");
		}
		return invokeLocal(cls, methodName, params);
	}

	/** Calls the public method of that name taking these arguments: static, or on a new instance of the class. */
	public static Object invokeLocal(Class<?> cls, String methodName, Object[] args) {
		Object[] values = args == null ? new Object[0] : args;
		for (Method m : cls.getMethods()) {
			if (m.getName().equals(methodName) && accepts(m.getParameterTypes(), values)) {
				try {
					Object target = Modifier.isStatic(m.getModifiers()) ? null : cls.getDeclaredConstructor().newInstance();
					return m.invoke(target, values);
				} catch (InvocationTargetException e) {
					Throwable t = e.getTargetException();
					throw t instanceof RuntimeException ? (RuntimeException) t : new KDException(String.valueOf(t));
				} catch (ReflectiveOperationException e) {
					throw new KDException(cls.getName() + "#" + methodName + ": " + e);
				}
			}
		}
		throw new KDException("no method " + cls.getName() + "#" + methodName + " for " + values.length + " argument(s)");
	}

	private static boolean accepts(Class<?>[] types, Object[] values) {
		if (types.length != values.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			Class<?> t = types[i].isPrimitive() ? java.lang.invoke.MethodType.methodType(types[i]).wrap().returnType() : types[i];
			if (values[i] != null ? !t.isInstance(values[i]) : types[i].isPrimitive()) {
				return false;
			}
		}
		return true;
	}
}
