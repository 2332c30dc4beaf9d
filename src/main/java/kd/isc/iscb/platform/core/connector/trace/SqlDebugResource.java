/*
 * Splits SQL text into lines so a debugger can show it by 1-based line number.
 */
package kd.isc.iscb.platform.core.connector.trace;

import kd.isc.iscb.util.debugger.DebuggableResource;

/**
 * 一条SQL作为调试资源：按行展示。
 */
public class SqlDebugResource extends DebuggableResource {

	private final String[] lines;
	private final String id;

	public SqlDebugResource(String sql, String id) {
		// Splits on LF or CRLF, so "a\r\nb" gives two lines; a null sql becomes the single line
		// "null".
		this.lines = String.valueOf(sql).split("\r?\n");
		this.id = id;
	}

	public String getId() {
		return id;
	}

	@Override
	public String getLine(int line) {
		// Lines count from 1; 0 or a number past the end yields an empty string rather than an
		// exception.
		return line >= 1 && line <= lines.length ? lines[line - 1] : "";
	}

	@Override
	public int getLineCount() {
		return lines.length;
	}
}
