// Stand-in for the host platform's settings: a system property, else an environment variable.
package kd.bos.util;

public class SystemProperties {
	public static String getWithEnv(String key) {
		String v = System.getProperty(key);
		return v != null ? v : System.getenv(key);
	}
}
