// Stand-in for the host's serialization helper: JSON text through fastjson.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

	public static String toJsonString(Object value) {
		return JSON.toJSONString(value);
	}
}
