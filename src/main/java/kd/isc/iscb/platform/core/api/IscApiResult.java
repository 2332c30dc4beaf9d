/*
 * Turns any exception into a failed ApiResult whose message is the chain of messages built by
 * StringUtil.getCascadeMessage.
 */
package kd.isc.iscb.platform.core.api;

import kd.bos.entity.api.ApiResult;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Failure results of the integration APIs.
 */
public class IscApiResult {

	public static ApiResult ex(Exception e) {
		return ApiResult.fail(StringUtil.getCascadeMessage(e));
	}
}
