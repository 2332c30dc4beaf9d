/*
 * Reads integration API settings from the cached app parameters.
 */
package kd.isc.iscb.platform.core.apic;

import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.util.dt.D;

/**
 * 集成API的设置（取自应用参数）。
 */
public class IscApiSetting {

	private static final int DEFAULT_LOG_PARAM_SIZE = 10000;

	/**
	 * Length limit of the call parameters kept in an API log (app parameter
	 * api_log_param_size); 10000 when it is not set.
	 */
	public static int getApiLogParamSize() {
		int size = D.i(AppParameterServiceHelper.getParameterFromCache("api_log_param_size"));
		// Any value that is not positive falls back to the default; for example, 0 or -5 gives
		// 10000.
		return size > 0 ? size : DEFAULT_LOG_PARAM_SIZE;
	}
}
