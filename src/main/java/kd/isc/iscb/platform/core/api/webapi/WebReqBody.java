/*
 * Request-body parameters of a WebAPI. The second constructor builds the tree through the first,
 * then attaches a PrivacyQueryDto to each top-level parameter whose privacy setting is marked. The
 * dto holds the API id and the parameter name. Evaluation can optionally skip empty parameters.
 */
package kd.isc.iscb.platform.core.api.webapi;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.platform.core.api.webapi.privacy.PrivacyQueryDto;
import kd.isc.iscb.util.dt.D;

/**
 * WebAPI 的请求体参数（分录 web_req_body），可带数据脱敏设置。
 */
public class WebReqBody extends AbstractWebParams {

	public WebReqBody(DynamicObjectCollection rows) {
		super(rows, REQ_B_PARAM_NAME, REQ_B_PARAM_VALUE, REQ_B_PARAM_TYPE, REQ_B_PARAM_DESC, REQ_B_PARAM_REQUIRED, REQ_B_PARAM_IS_ARRAY,
				REQ_B_PARAM_EXAMPLE);
	}

	/**
	 * privacyInfo maps a top-level parameter name to its setting {isPri, privacy_num}; a marked
	 * parameter is converted with that privacy rule.
	 */
	@SuppressWarnings("unchecked")
	public WebReqBody(long apiId, DynamicObjectCollection rows, Map<String, Object> privacyInfo) {
		this(rows);
		if (privacyInfo == null) {
			return;
		}
		// Only top-level parameters are checked; nested parameters get no privacy rule in this
		// constructor.
		for (Param param : getNameToParam().values()) {
			Object setting = privacyInfo.get(param.getName());
			// Settings that are not maps, or whose IS_PRI flag is not set, leave the parameter
			// unchanged.
			if (setting instanceof Map && D.x(((Map<String, Object>) setting).get(IS_PRI))) {
				String privacyNum = D.s(((Map<String, Object>) setting).get(PRIVACY_NUM));
				param.setPrivacyQueryDto(new PrivacyQueryDto(apiId, param.getName(), privacyNum));
			}
		}
	}

	public Map<String, Object> eval(Map<String, Object> ctx, boolean omitEmptyParams) {
		return Util.evalParam(getNameToParam(), ctx, omitEmptyParams);
	}
}
