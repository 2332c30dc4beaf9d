// Stand-in for the host platform's app parameters: a parameter <key> is read from system property
// iscb.appparam.<key>; there are none unless set.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
	private static final String PREFIX = "iscb.appparam.";

	/**
	 * The param argument is ignored, so every app gets the same map; the host loads the parameters
	 * of the app that param names.
	 */
	public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
		Map<String, Object> map = new HashMap<>();
		for (String name : System.getProperties().stringPropertyNames()) {
			if (name.startsWith(PREFIX)) {
				map.put(name.substring(PREFIX.length()), System.getProperty(name));
			}
		}
		return map;
	}
}
