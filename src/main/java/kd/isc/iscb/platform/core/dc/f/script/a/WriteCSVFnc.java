/*
 * Writes rows as CSV text and returns its bytes. The first line holds the column names, and each
 * row then writes its values in that column order. Each field is quoted only when it needs to be,
 * and every line, the last included, ends with CRLF.
 */
package kd.isc.iscb.platform.core.dc.f.script.a;

import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.dc.f.t.excel.ExcelFileWriter;

/**
 * writeCSV(rows[, columns[, charset]]): the CSV bytes of the rows, a header line first.
 */
public class WriteCSVFnc extends DataFileFnc {

	@Override
	public String name() {
		return "writeCSV";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		List<Map<String, Object>> rows = rows(args[0]);
		// The column list fixes both the header and the order of values in every line.
		List<String> columns = columns(args, 1, rows);
		StringBuilder sb = new StringBuilder();
		appendLine(sb, columns);
		for (Map<String, Object> row : rows) {
			for (int i = 0; i < columns.size(); i++) {
				if (i > 0) {
					sb.append(',');
				}
				// A key missing from a row reads as null, which ExcelFileWriter.toString turns
				// into an empty field, so every line keeps the same field count.
				appendField(sb, ExcelFileWriter.toString(columns.get(i), row.get(columns.get(i))));
			}
			sb.append("\r\n");
		}
		// The optional third argument picks the charset used to encode the finished text.
		return sb.toString().getBytes(charset(args, 2));
	}

	private static void appendLine(StringBuilder sb, List<String> fields) {
		for (int i = 0; i < fields.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			appendField(sb, fields.get(i));
		}
		sb.append("\r\n");
	}

	private static void appendField(StringBuilder sb, String s) {
		// A field is quoted only if it holds a comma, quote, CR or LF, and inner quotes are
		// doubled. For example, a"b,c becomes "a""b,c", which ReadCSVFnc.parse reads back as
		// a"b,c.
		if (s.indexOf(',') >= 0 || s.indexOf('"') >= 0 || s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0) {
			sb.append('"').append(s.replace("\"", "\"\"")).append('"');
		} else {
			sb.append(s);
		}
	}
}
