/*
 * Turns CSV text into a list of row maps, one per line after the first, each keyed by the first
 * line's fields in column order. The text is decoded, stripped of a leading byte order mark and
 * split by parse into lists of fields. Those lists are then zipped against the header. Empty input
 * gives an empty list.
 */
package kd.isc.iscb.platform.core.dc.f.script.a;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

/**
 * readCSV(content[, charset]): the rows of a CSV text, keyed by the names of its first line.
 */
public class ReadCSVFnc extends DataFileFnc {

	@Override
	public String name() {
		return "readCSV";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// The same charset both converts the argument to bytes and decodes them, so a byte
		// argument is read in that charset.
		java.nio.charset.Charset cs = charset(args, 1);
		String text = new String(toBytes(args[0], cs), cs);
		// Without this strip, a leading U+FEFF would become part of the first header name, and
		// lookups by that name would miss.
		if (text.startsWith("\uFEFF")) {
			text = text.substring(1);
		}
		List<List<String>> lines = parse(text);
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		if (lines.isEmpty()) {
			return rows;
		}
		// If two header fields have the same name, the later column's value overwrites the earlier
		// one in the map, while the key keeps its first position.
		List<String> header = lines.get(0);
		for (int i = 1; i < lines.size(); i++) {
			List<String> line = lines.get(i);
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			for (int c = 0; c < header.size(); c++) {
				// A short line gives null for the missing columns, and fields beyond the header
				// are dropped. For example, header a,b with line "1" gives {a=1, b=null}.
				row.put(header.get(c), c < line.size() ? line.get(c) : null);
			}
			rows.add(row);
		}
		return rows;
	}

	/**
	 * Fields split by commas; a quoted field may hold commas, line breaks and doubled quotes.
	 */
	static List<List<String>> parse(String text) {
		List<List<String>> lines = new ArrayList<List<String>>();
		List<String> line = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (quoted) {
				// Inside quotes, a doubled quote stands for one literal quote, so the second one
				// is skipped.
				if (ch == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
					field.append('"');
					i++;
				} else if (ch == '"') {
					quoted = false;
				} else {
					field.append(ch);
				}
			} else if (ch == '"') {
				// A quote opens quoting even in the middle of a field, and the quote marks are
				// never kept. For example, ab"c,d"e reads as one field abc,de.
				quoted = true;
			} else if (ch == ',') {
				line.add(field.toString());
				field.setLength(0);
			} else if (ch == '\n' || ch == '\r') {
				// CRLF counts as one break, and a lone CR or LF also ends a line. A blank line
				// becomes a line holding one empty field, which yields a row with the first column
				// "" and the others null.
				if (ch == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
					i++;
				}
				line.add(field.toString());
				field.setLength(0);
				lines.add(line);
				line = new ArrayList<String>();
			} else {
				field.append(ch);
			}
		}
		// This flushes a last line that has no line break. Text that ends with a break adds no
		// empty trailing line, because both field and line are empty by then.
		if (field.length() > 0 || !line.isEmpty()) {
			line.add(field.toString());
			lines.add(line);
		}
		return lines;
	}
}
