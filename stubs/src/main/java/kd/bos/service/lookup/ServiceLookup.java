// Stand-in for the host platform's service lookup: on one node an app is served under its own id.
package kd.bos.service.lookup;

public class ServiceLookup {
	public static String getServiceAppId(String appId) {
		return appId;
	}
}
