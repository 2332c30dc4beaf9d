/*
 * Script function wrapping Jsoup.parse.
 */
package kd.isc.iscb.platform.core.fn.ext;

import javax.script.ScriptContext;

import org.jsoup.Jsoup;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * ParseJsoup(HTML 文本)：解析为 HTML 文档，可用 select 等方法取元素。
 */
public class ParseJsoup implements NativeFunction {

	@Override
	public String name() {
		return "ParseJsoup";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		String html = args.length == 0 ? null : D.s(args[0]);
		// A missing or null argument is parsed as an empty string, giving an empty document
		// instead of an error.
		return Jsoup.parse(html == null ? "" : html);
	}
}
