/*
 * Response-body parameters of a WebAPI. eval turns the raw response into a value and, when
 * parameters are defined, passes each map through the inherited parameter evaluation.
 */
package kd.isc.iscb.platform.core.api.webapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.util.script.Script;

/**
 * WebAPI 的响应体参数（分录 web_resp_body）：把响应文本解析后按参数定义取值并转换类型。
 */
public class WebRespBody extends AbstractWebParams {

	public WebRespBody(DynamicObjectCollection rows) {
		super(rows, RESP_B_PARAM_NAME, RESP_B_PARAM_VALUE, RESP_B_PARAM_TYPE, RESP_B_PARAM_DESC, RESP_B_PARAM_REQUIRED,
				RESP_B_PARAM_IS_ARRAY, RESP_B_PARAM_EXAMPLE);
	}

	/**
	 * A JSON or XML text is parsed first; other text stays as it is. With no response parameters the parsed value is
	 * returned; a map is narrowed to the declared parameters, and a list element by element.
	 */
	@SuppressWarnings("unchecked")
	public Object eval(Object response) {
		Object value = response;
		if (value instanceof String) {
			String text = ((String) value).trim();
			// The first non-blank character picks the parser: '<' means XML, and '{' or '[' means
			// JSON.
			if (text.startsWith("<")) {
				value = Util.xmlToMap(text);
			} else if (text.startsWith("{") || text.startsWith("[")) {
				value = Script.parseJson(text);
			}
		}
		// With no parameters defined, the parsed value is returned without narrowing.
		if (isEmpty()) {
			return value;
		}
		if (value instanceof Map) {
			return eval((Map<String, Object>) value);
		}
		if (value instanceof List) {
			List<Object> list = new ArrayList<>(((List<Object>) value).size());
			for (Object o : (List<Object>) value) {
				// List elements that are not maps, such as numbers or strings, are copied through
				// unchanged.
				list.add(o instanceof Map ? eval((Map<String, Object>) o) : o);
			}
			return list;
		}
		// Plain text and scalars are returned as they are, even when parameters are defined.
		return value;
	}
}
