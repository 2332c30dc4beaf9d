// Stand-in for the host platform's parameter organisation: the root organisation id, from system property
// iscb.root.org (default 100000).
package kd.bos.param;

public class ParameterOrgUtils {
	public static long getParamRootOrgId() {
		return Long.getLong("iscb.root.org", 100000L);
	}
}
