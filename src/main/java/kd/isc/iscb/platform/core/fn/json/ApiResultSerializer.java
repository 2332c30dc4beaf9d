/*
 * Turns an ApiResult into JSON by copying success, message and data into an insertion-ordered map
 * and serializing it with Json.toString, so keys keep that order.
 */
package kd.isc.iscb.platform.core.fn.json;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.isc.iscb.util.misc.Json;

/**
 * 接口结果（ApiResult）的 JSON 形式：success、message、data。
 */
public class ApiResultSerializer implements Json.Serializer {

	@Override
	public Class<?> getTargetClass() {
		return ApiResult.class;
	}

	@Override
	public String toJson(Object obj) {
		ApiResult result = (ApiResult) obj;
		Map<String, Object> map = new LinkedHashMap<String, Object>(4);
		map.put("success", result.getSuccess());
		map.put("message", result.getMessage());
		map.put("data", result.getData());
		return Json.toString(map);
	}
}
