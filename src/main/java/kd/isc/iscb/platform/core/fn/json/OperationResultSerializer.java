/*
 * Serializes an OperationResult as an ordered map of success, the successful pk ids and a list of
 * errors, then hands it to Json.toString.
 */
package kd.isc.iscb.platform.core.fn.json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.isc.iscb.util.misc.Json;

/**
 * 操作结果（OperationResult）的 JSON 形式：success、successPkIds、errors（每项 pkValue、message）。
 */
public class OperationResultSerializer implements Json.Serializer {

	@Override
	public Class<?> getTargetClass() {
		return OperationResult.class;
	}

	@Override
	public String toJson(Object obj) {
		OperationResult result = (OperationResult) obj;
		Map<String, Object> map = new LinkedHashMap<String, Object>(4);
		map.put("success", result.isSuccess());
		map.put("successPkIds", result.getSuccessPkIds());
		// errors is always written, as an empty list when there are no infos; each error or
		// validation info becomes a two-key map, so two failed rows give two entries with their
		// pkValue and message.
		List<Map<String, Object>> errors = new ArrayList<Map<String, Object>>();
		for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
			Map<String, Object> error = new LinkedHashMap<String, Object>(2);
			error.put("pkValue", info.getPkValue());
			error.put("message", info.getMessage());
			errors.add(error);
		}
		map.put("errors", errors);
		return Json.toString(map);
	}
}
