// Stand-in for the host platform's licence service. This machine holds no licence: every check refuses, there are
// no modules, no licence count, no product version and no expiry date.
package kd.bos.servicehelper.license;

import java.util.Collections;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
	private static final String NONE = "no licence is installed on this host";

	public static LicenseCheckResult checkLicenseModules(String group) {
		return new LicenseCheckResult(false, NONE + ": " + group);
	}

	public static LicenseCheckResult checkPerformGroup(String group) {
		return new LicenseCheckResult(false, NONE + ": " + group);
	}

	public static int getModeType() {
		return 0;
	}

	public static Map<String, String> getProductInfo() {
		return Collections.emptyMap();
	}

	public static String getProductVersion() {
		return null;
	}

	public static int getTotalNumber(long groupId) {
		return 0;
	}

	public static void updateLicGroupAssignCount(Map<Long, Integer> groupIdAndCount) {
		throw new KDException(NONE + ": no licence group to assign " + groupIdAndCount);
	}
}
