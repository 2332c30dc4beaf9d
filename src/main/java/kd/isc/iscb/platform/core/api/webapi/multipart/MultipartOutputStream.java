/*
 * Writes multipart/form-data text fields onto a caller's stream, each encoded in the given
 * charset. Callers write any number of fields and then close once, which adds the final delimiter.
 */
package kd.isc.iscb.platform.core.api.webapi.multipart;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 按 multipart/form-data 格式写表单字段，关闭时写结束边界（不关闭底层流）。
 */
public class MultipartOutputStream implements AutoCloseable {

	private static final String CRLF = "\r\n";

	private final OutputStream out;
	private final String charset;
	private final String boundary;

	public MultipartOutputStream(OutputStream out, String charset, String boundary) {
		this.out = out;
		this.charset = charset;
		this.boundary = boundary;
	}

	public void write(String name, String value) throws IOException {
		StringBuilder s = new StringBuilder();
		s.append("--").append(boundary).append(CRLF);
		s.append("Content-Disposition: form-data; name=\"").append(name).append('"').append(CRLF);
		s.append(CRLF);
		// A null value is written as an empty field, not as the text null.
		s.append(value == null ? "" : value).append(CRLF);
		out.write(s.toString().getBytes(charset));
	}

	@Override
	public void close() throws IOException {
		// The closing delimiter is the boundary followed by two dashes. The flush pushes it out
		// before the owner reads or closes the stream.
		out.write(("--" + boundary + "--" + CRLF).getBytes(charset));
		out.flush();
	}
}
