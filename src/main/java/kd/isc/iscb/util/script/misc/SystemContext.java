/*
 * The system property is read on every call, so System.setProperty takes effect at once. The value
 * is trimmed and lowercased. Any unrecognised value makes all three checks return false.
 */
package kd.isc.iscb.util.script.misc;

/**
 * 当前环境类型，由系统属性 ISC_ENV_TYPE 指定：dev（开发）、test（测试）、proc（生产，默认）。
 */
public class SystemContext {

	private static String getEnvType() {
		return System.getProperty("ISC_ENV_TYPE", "proc").trim().toLowerCase();
	}

	public static boolean isProcEnv() {
		return "proc".equals(getEnvType());
	}

	public static boolean isDevEnv() {
		return "dev".equals(getEnvType());
	}

	public static boolean isTestEnv() {
		return "test".equals(getEnvType());
	}
}
