/*
 * Read-only script context backed by SystemProperties.getWithEnv.
 */
package kd.isc.iscb.platform.core.env;

import kd.bos.util.SystemProperties;
import kd.isc.iscb.util.script.context.Context;

/**
 * 脚本中的全局变量ISC_ENV：ISC_ENV.name读取本服务器的系统属性或环境变量name，只读。
 */
public class EnvironmentVariable implements Context {

	@Override
	public Object get(String name) {
		return SystemProperties.getWithEnv(name);
	}

	/**
	 * Always refuses writes, so scripts cannot change a value.
	 */
	@Override
	public boolean set(String name, Object value) {
		return false;
	}

	/**
	 * True only when get finds a non-null value.
	 */
	@Override
	public boolean contains(String name) {
		return get(name) != null;
	}
}
