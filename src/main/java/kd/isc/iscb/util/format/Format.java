/*
 * Parsing splits a template into literal text and #{...} expressions, and each expression is
 * compiled once with the compile context. translate evaluates the compiled expressions against a
 * runtime context and joins all the pieces. findClose matches nested braces and skips quoted text,
 * so an expression may itself contain braces or quoted strings.
 */
package kd.isc.iscb.util.format;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscb.util.script.context.MapContext;

/**
 * 文本模板：#{表达式} 处按脚本求值后填入，其余原样。表达式在 parse 时以编译上下文编译，translate 时按执行上下文求值。
 * 例如 "流程#{$process.flow.name}已完成" 。
 */
public class Format {

	/** 元素为 String（原样文本）或 Script（表达式） */
	private final List<Object> parts = new ArrayList<Object>();

	private Format() {
	}

	public static Format parse(Object template, Map<String, Object> compileCtx) {
		Format f = new Format();
		// A null template gives a Format with no parts, whose translate returns an empty string.
		String text = template == null ? "" : template.toString();
		int i = 0;
		// i marks the end of the text already consumed, and each search for the next #{ starts
		// there.
		for (int j = text.indexOf("#{"); j >= 0; j = text.indexOf("#{", i)) {
			int end = findClose(text, j + 2);
			// An unclosed #{ stops the scan; everything from i on, including that #{, is kept as
			// literal text.
			if (end < 0) {
				break;
			}
			// Skips the empty text between two adjacent expressions.
			if (j > i) {
				f.parts.add(text.substring(i, j));
			}
			f.parts.add(Script.compile(text.substring(j + 2, end), compileCtx));
			// For "a#{x}b": j is 1 and end is 4, so the parts are "a", then x compiled, then "b"
			// from i = 5.
			i = end + 1;
		}
		if (i < text.length()) {
			f.parts.add(text.substring(i));
		}
		return f;
	}

	/**
	 * 与 #{ 配对的 }：跳过表达式里成对的花括号与引号中的文本；没有时为 -1。
	 */
	private static int findClose(String text, int from) {
		int depth = 0;
		char quote = 0;
		for (int k = from; k < text.length(); k++) {
			char c = text.charAt(k);
			if (quote != 0) {
				// Inside quotes, a backslash skips the next character, so an escaped quote does
				// not end the string.
				if (c == '\\') {
					k++;
				} else if (c == quote) {
					quote = 0;
				}
			} else if (c == '"' || c == '\'' || c == '`') {
				quote = c;
			} else if (c == '{') {
				depth++;
			} else if (c == '}') {
				// Only a } at depth zero closes the #{; an inner { ... } pair raises the depth and
				// then lowers it again.
				if (depth == 0) {
					return k;
				}
				depth--;
			}
		}
		return -1;
	}

	public String translate(Map<String, Object> ctx) {
		return translate(new MapContext(ctx));
	}

	/**
	 * 按变量作用域求值，如流程运行时、节点执行或脚本上下文。
	 */
	public String translate(Context ctx) {
		StringBuilder s = new StringBuilder();
		for (Object part : parts) {
			Object value = part instanceof Script ? ((Script) part).eval(ctx) : part;
			// Null results are dropped, so they are not written as the text "null".
			if (value != null) {
				s.append(value);
			}
		}
		return s.toString();
	}
}
