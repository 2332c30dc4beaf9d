/*
 * Header parameters of a WebAPI. The entry has no array or example columns, so those field names
 * are passed as null. It writes the script text of the head object and gives two example maps: one
 * of every header, and one of the headers a caller supplies.
 */
package kd.isc.iscb.platform.core.api.webapi;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.util.misc.Json;

/**
 * WebAPI 的请求头参数（分录 web_req_header）。
 */
public class WebReqHeader extends AbstractWebParams {

	public WebReqHeader(DynamicObjectCollection rows) {
		super(rows, REQ_H_PARAM_NAME, REQ_H_PARAM_VALUE, REQ_H_PARAM_TYPE, REQ_H_PARAM_DESC, REQ_H_PARAM_REQUIRED, null, null);
	}

	/**
	 * The members of the script's head object, each read from the evaluated $head.
	 */
	public String getHeaderString() {
		StringBuilder sb = new StringBuilder();
		for (String name : getNameToParam().keySet()) {
			// Members are joined by a comma and newline, with none before the first. For example,
			// names a and b give two tab-indented lines, and only the first ends in a comma.
			if (sb.length() > 0) {
				sb.append(",\n");
			}
			// The name is JSON-quoted so it is a valid script string both as the member key and as
			// the $head index.
			String key = Json.toString(name);
			sb.append('\t').append(key).append(": $head[").append(key).append(']');
		}
		return sb.toString();
	}

	/**
	 * Every header with its fixed value, or its example when it has none; used to find the
	 * Content-Type of the request.
	 */
	@Override
	public Map<String, Object> getExampleParamMap() {
		Map<String, Object> example = new LinkedHashMap<>(getNameToParam().size());
		for (Param param : getNameToParam().values()) {
			example.put(param.getName(), param.getParamValue() != null ? param.getParamValue() : param.getTestValue());
		}
		return example;
	}

	/**
	 * Example values of the headers a caller passes (those without a fixed value).
	 */
	public Map<String, Object> getExampleXParamMap() {
		return super.getExampleParamMap();
	}

	public FormatType getFormatType(String contentType) {
		return FormatType.getFormatTypeByContentType(contentType);
	}
}
