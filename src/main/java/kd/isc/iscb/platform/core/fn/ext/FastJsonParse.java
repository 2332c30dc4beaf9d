/*
 * Script function around fastjson's JSON.parse.
 */
package kd.isc.iscb.platform.core.fn.ext;

import javax.script.ScriptContext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * FastJsonParse(文本)：JSON 文本解析为对象（保持键的顺序）。
 */
public class FastJsonParse implements NativeFunction {

	@Override
	public String name() {
		return "FastJsonParse";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// A missing or null argument gives null. Any other argument is parsed from its toString,
		// and OrderedField keeps object keys in the order they appear in the text.
		return args.length == 0 || args[0] == null ? null : JSON.parse(args[0].toString(), Feature.OrderedField);
	}
}
