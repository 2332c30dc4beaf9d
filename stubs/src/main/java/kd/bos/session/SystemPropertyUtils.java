// Stand-in for the host platform's per-tenant settings: system property "<tenant>.<key>", else "<key>".
package kd.bos.session;

public class SystemPropertyUtils {
	public static String getProptyByTenant(String key, String tenantId) {
		String v = System.getProperty(tenantId + "." + key);
		return v != null ? v : System.getProperty(key);
	}
}
