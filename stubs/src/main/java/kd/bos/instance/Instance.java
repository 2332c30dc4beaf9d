// Stand-in for the host platform's instance info: this JVM (host name + pid), cluster name from system property
// iscb.cluster (default "iscb"), app ids from iscb.appids (comma list, default "iscb").
package kd.bos.instance;

import java.lang.management.ManagementFactory;

public class Instance {
	private static final String ID = ManagementFactory.getRuntimeMXBean().getName();

	public static String getInstanceId() {
		return ID;
	}

	public static String getClusterName() {
		return System.getProperty("iscb.cluster", "iscb");
	}

	public static String[] getAppIds() {
		return System.getProperty("iscb.appids", "iscb").split(",");
	}
}
