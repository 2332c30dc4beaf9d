/*
 * Script function around fastjson's JSON.toJSONString.
 */
package kd.isc.iscb.platform.core.fn.ext;

import javax.script.ScriptContext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * FastJsonFormat(对象[, 是否缩进])：对象转为 JSON 文本（保留空值）。
 */
public class FastJsonFormat implements NativeFunction {

	@Override
	public String name() {
		return "FastJsonFormat";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// With no arguments the value is null, and the result is the text null.
		Object value = args.length == 0 ? null : args[0];
		// Indents only when a second argument is present and D.x accepts it. WriteMapNullValue
		// keeps map entries whose value is null, for example {"a":null}.
		boolean pretty = args.length > 1 && D.x(args[1]);
		return pretty ? JSON.toJSONString(value, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue)
				: JSON.toJSONString(value, SerializerFeature.WriteMapNullValue);
	}
}
