/*
 * Converts incoming values for properties whose schema data type is "ml_string" into maps from
 * language code to text. A map input has its keys translated by MultiLangStringUtil. A scalar
 * becomes a zh_CN entry plus a zh_TW entry converted by STConverter. Null is returned unchanged.
 */
package kd.isc.iscb.platform.core.dc.e.d;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.STConverter;
import kd.isc.iscb.util.dt.DataType;

public class MultiLangStringType implements DataType{

	public static final DataType INS = new MultiLangStringType();
	
	@Override
	public Object narrow(Object outerValue) {
		if(outerValue == null) {
			return outerValue;
		}
		
		if(outerValue instanceof Map) {
			return MultiLangStringUtil.parseLanguageMap((Map<String, Object>)outerValue);
		}
		
		Map<String, Object> map = new HashMap<>();
		String s = outerValue.toString();
		map.put("zh_CN", s);//简中
		map.put("zh_TW", STConverter.sc2tc(s));
		return map;
	}

	@Override
	public Object forSave(Object innerValue) {
		throw new UnsupportedOperationException();
	}

	public Object forJson(Object innerValue) {
		return innerValue;
	}
	
	/**
	 * Returns the same "ml_string" code that Util.getDataType matches to select this type.
	 */
	@Override
	public String toString() {
		return "ml_string";
	}
}
