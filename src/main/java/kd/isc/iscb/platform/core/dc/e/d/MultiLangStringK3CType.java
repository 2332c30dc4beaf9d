/*
 * Turns an incoming value into a map from language code to text for multilingual string fields. A
 * map is re-keyed by MultiLangStringUtil.parseLanguageMap, and any other value becomes a
 * simplified and traditional Chinese pair. Null passes through unchanged.
 */
package kd.isc.iscb.platform.core.dc.e.d;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.STConverter;
import kd.isc.iscb.util.dt.DataType;

public class MultiLangStringK3CType implements DataType {

	public static final DataType INS = new MultiLangStringK3CType();

	@Override
	public Object narrow(Object outerValue) {
		if(outerValue == null) {
			return outerValue;
		}

		if(outerValue instanceof Map) {
			return MultiLangStringUtil.parseLanguageMap((Map<String, Object>)outerValue);
		}

		// A non-map value is read as simplified Chinese text through toString, and the zh_TW entry
		// is derived from it by STConverter.sc2tc.
		Map<String, Object> map = new HashMap<>();
		String s = outerValue.toString();
		map.put("zh_CN", s);//简中
		map.put("zh_TW", STConverter.sc2tc(s));
		return map;
	}

	@Override
	public Object forSave(Object innerValue) {
		// This type only converts incoming values; forSave always throws.
		throw new UnsupportedOperationException();
	}

	public Object forJson(Object innerValue) {
		return innerValue;
	}
}
