/*
 * Builds outgoing messages and parses incoming ones with string handling plus commons-codec.
 * compose writes the headers and then either a single base64 UTF-8 text body, or a multipart/mixed
 * body with the text first and each attachment as a base64 octet-stream part. parse reads the top
 * headers, decodes encoded words in the address and subject fields, and walks the MIME tree
 * recursively through part, which collects the first text part as contents and every named part as
 * an attachment. The raw text must map bytes one-to-one so that decodeBody can recover the
 * original bytes.
 */
package kd.isc.iscb.platform.core.connector.mail;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.net.BCodec;
import org.apache.commons.codec.net.QCodec;
import org.apache.commons.codec.net.QuotedPrintableCodec;

import kd.isc.iscb.util.misc.Pair;

/**
 * 邮件正文（RFC 5322 / MIME）的组装与解析。报文按 ISO-8859-1 逐字节对应成字符串，各部分按其字符集解码。
 * 解析结果的键与邮件节点的输出项对应：from、to、cc、sentDate、subject、contents、attachments（每项 name、content），另有 messageId。
 */
final class MailMessage {
	private static final String CRLF = "\r\n";
	/**
	 * One RFC 2047 word of the form =?charset?B-or-Q?text?=.
	 */
	private static final Pattern ENCODED_WORD = Pattern.compile("=\\?[^?]+\\?[bBqQ]\\?[^?]*\\?=");
	/**
	 * One ";name=value" parameter: group 3 is the inner text of a quoted value, and group 2 is the
	 * raw token otherwise.
	 */
	private static final Pattern PARAM = Pattern.compile(";\\s*([\\w*-]+)\\s*=\\s*(\"([^\"]*)\"|[^;\\s]+)");

	private MailMessage() {
	}

	/**
	 * @param attachments 附件：文件名 → 内容，可为空
	 */
	static String compose(String from, List<String> to, List<String> cc, String subject, String content,
			List<Pair<String, byte[]>> attachments) {
		StringBuilder s = new StringBuilder();
		header(s, "From", from);
		// to and cc must not be null; an empty to list gives an empty To header.
		header(s, "To", String.join(", ", to));
		if (!cc.isEmpty()) {
			header(s, "Cc", String.join(", ", cc));
		}
		// The subject is always B-encoded as UTF-8 so non-ASCII text survives 7-bit transport.
		header(s, "Subject", encodeWord(subject));
		header(s, "Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now()));
		header(s, "Message-ID", "<" + UUID.randomUUID() + "@" + domain(from) + ">");
		header(s, "MIME-Version", "1.0");
		// Without attachments the message is a single text part whose headers follow the top
		// headers directly.
		if (attachments == null || attachments.isEmpty()) {
			textPart(s, content);
			return s.toString();
		}
		// "_" is outside the base64 alphabet, so this boundary cannot appear inside any encoded
		// part.
		String boundary = "=_" + UUID.randomUUID();
		header(s, "Content-Type", "multipart/mixed; boundary=\"" + boundary + "\"");
		s.append(CRLF);
		s.append("--").append(boundary).append(CRLF);
		textPart(s, content);
		for (Pair<String, byte[]> a : attachments) {
			s.append(CRLF).append("--").append(boundary).append(CRLF);
			String name = encodeWord(a.getA());
			header(s, "Content-Type", "application/octet-stream; name=\"" + name + "\"");
			header(s, "Content-Disposition", "attachment; filename=\"" + name + "\"");
			base64Body(s, a.getB());
		}
		// The closing delimiter ends with "--", which part uses to stop splitting.
		s.append(CRLF).append("--").append(boundary).append("--").append(CRLF);
		return s.toString();
	}

	private static void textPart(StringBuilder s, String content) {
		header(s, "Content-Type", "text/plain; charset=UTF-8");
		base64Body(s, (content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
	}

	private static void base64Body(StringBuilder s, byte[] data) {
		header(s, "Content-Transfer-Encoding", "base64");
		// The leading CRLF is the blank line between part headers and body; the chunked base64
		// output is wrapped into lines of 76 characters ending in CRLF.
		s.append(CRLF).append(new String(Base64.encodeBase64Chunked(data), StandardCharsets.US_ASCII));
	}

	private static void header(StringBuilder s, String name, String value) {
		s.append(name).append(": ").append(value == null ? "" : value).append(CRLF);
	}

	private static String encodeWord(String text) {
		try {
			return text == null ? "" : new BCodec(StandardCharsets.UTF_8).encode(text);
		} catch (Exception e) {
			// Encoding failures become unchecked, so compose declares no checked exception.
			throw new IllegalArgumentException(e);
		}
	}

	private static String domain(String address) {
		int at = address == null ? -1 : address.lastIndexOf('@');
		// Falls back to localhost when the address is null or has no "@".
		return at < 0 ? "localhost" : address.substring(at + 1);
	}

	/**
	 * 只取头部的 Message-ID（不含尖括号）
	 */
	static String messageId(String raw) {
		return stripAngles(headers(raw).get("message-id"));
	}

	static Date sentDate(String raw) {
		return parseDate(headers(raw).get("date"));
	}

	static Map<String, Object> parse(String raw) {
		Map<String, String> h = headers(raw);
		Map<String, Object> mail = new LinkedHashMap<String, Object>();
		mail.put("messageId", stripAngles(h.get("message-id")));
		mail.put("from", decodeWords(h.get("from")));
		mail.put("to", decodeWords(h.get("to")));
		mail.put("cc", decodeWords(h.get("cc")));
		mail.put("sentDate", parseDate(h.get("date")));
		mail.put("subject", decodeWords(h.get("subject")));
		List<Map<String, Object>> attachments = new ArrayList<Map<String, Object>>();
		StringBuilder text = new StringBuilder();
		// Starts the walk from the whole message, so a single-part mail is handled as a leaf with
		// the top headers.
		part(raw, text, attachments);
		mail.put("contents", text.toString());
		mail.put("attachments", attachments);
		return mail;
	}

	/**
	 * 一个部分：多部分的逐个展开；带文件名的为附件；第一个文本部分为正文
	 */
	private static void part(String raw, StringBuilder text, List<Map<String, Object>> attachments) {
		Map<String, String> h = headers(raw);
		String type = h.getOrDefault("content-type", "text/plain");
		Map<String, String> params = params(type);
		String body = body(raw);
		// Only multipart types that declare a boundary are split; any other part is treated as a
		// leaf.
		if (type.toLowerCase(Locale.ROOT).startsWith("multipart/") && params.containsKey("boundary")) {
			String delimiter = "--" + params.get("boundary");
			// Piece 0 is the preamble and is skipped, and a piece starting with "--" follows the
			// closing delimiter and ends the loop. For example, the body "x--B\r\nA--B--" with
			// boundary B splits into "x", "\r\nA" and "--".
			String[] pieces = body.split(Pattern.quote(delimiter));
			for (int i = 1; i < pieces.length; i++) {
				if (pieces[i].startsWith("--")) {
					break;
				}
				// The line break after the delimiter is dropped so that the piece starts with its
				// own headers.
				part(pieces[i].replaceFirst("^\r?\n", ""), text, attachments);
			}
			return;
		}
		byte[] data = decodeBody(body, h.get("content-transfer-encoding"));
		// A Content-Disposition filename wins over a Content-Type name; either one makes the part
		// an attachment.
		String name = params(h.getOrDefault("content-disposition", "")).get("filename");
		if (name == null) {
			name = params.get("name");
		}
		if (name != null) {
			Map<String, Object> a = new LinkedHashMap<String, Object>();
			a.put("name", decodeWords(name));
			a.put("content", data);
			attachments.add(a);
		} else if (text.length() == 0 && type.toLowerCase(Locale.ROOT).startsWith("text/")) {
			text.append(new String(data, charset(params.get("charset"))));
		}
	}

	private static byte[] decodeBody(String body, String encoding) {
		// ISO-8859-1 turns each char back into the byte it came from.
		byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
		String e = encoding == null ? "" : encoding.trim().toLowerCase(Locale.ROOT);
		try {
			if (e.equals("base64")) {
				return Base64.decodeBase64(bytes);
			}
			if (e.equals("quoted-printable")) {
				return QuotedPrintableCodec.decodeQuotedPrintable(bytes);
			}
		} catch (Exception ex) {
			throw new IllegalArgumentException(ex);
		}
		// Any other or missing encoding returns the bytes unchanged.
		return bytes;
	}

	private static Charset charset(String name) {
		try {
			// A missing charset means US-ASCII, and an unknown or invalid name falls back to
			// UTF-8.
			return name == null ? StandardCharsets.US_ASCII : Charset.forName(name);
		} catch (Exception e) {
			return StandardCharsets.UTF_8;
		}
	}

	/**
	 * 头部（到第一个空行），续行合并，名称小写；同名取第一个
	 */
	private static Map<String, String> headers(String raw) {
		Map<String, String> h = new LinkedHashMap<String, String>();
		// Keeps everything before the first blank line and joins folded lines with one space; for
		// example, "Subject: a\r\n b" becomes "Subject: a b".
		String head = raw.split("\r?\n\r?\n", 2)[0].replaceAll("\r?\n[ \t]+", " ");
		for (String line : head.split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				// Later headers with the same name are ignored, so the first occurrence wins.
				h.putIfAbsent(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
			}
		}
		return h;
	}

	private static String body(String raw) {
		String[] parts = raw.split("\r?\n\r?\n", 2);
		// A message with no blank line has an empty body.
		return parts.length > 1 ? parts[1] : "";
	}

	private static Map<String, String> params(String value) {
		Map<String, String> p = new LinkedHashMap<String, String>();
		Matcher m = PARAM.matcher(value);
		while (m.find()) {
			// Names are lower-cased, and here a later duplicate replaces an earlier one, unlike in
			// headers.
			p.put(m.group(1).toLowerCase(Locale.ROOT), m.group(3) != null ? m.group(3) : m.group(2));
		}
		return p;
	}

	/**
	 * RFC 2047 编码字：相邻编码字之间的空白不算文本
	 */
	private static String decodeWords(String value) {
		if (value == null) {
			return null;
		}
		// Whitespace between two adjacent encoded words is removed first, so the words join
		// without a gap.
		String v = value.replaceAll("\\?=\\s+=\\?", "?==?");
		Matcher m = ENCODED_WORD.matcher(v);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			String word = m.group();
			String decoded;
			try {
				// The encoding letter follows the "?" after the charset: B is decoded as base64
				// and anything else as Q, with each codec reading the charset from the word.
				decoded = Character.toUpperCase(word.charAt(word.indexOf('?', 2) + 1)) == 'B' ? new BCodec().decode(word)
						: new QCodec().decode(word);
			} catch (Exception e) {
				// A word that cannot be decoded is kept as written.
				decoded = word;
			}
			m.appendReplacement(out, Matcher.quoteReplacement(decoded));
		}
		m.appendTail(out);
		return out.toString();
	}

	private static String stripAngles(String id) {
		// For example, " <abc@x> " becomes "abc@x".
		return id == null ? null : id.trim().replaceAll("^<|>$", "");
	}

	private static Date parseDate(String value) {
		if (value == null) {
			return null;
		}
		try {
			// A trailing comment such as "(UTC)" is removed before RFC 1123 parsing; an unparsable
			// date gives null rather than an error.
			String v = value.replaceAll("\\s*\\([^)]*\\)\\s*$", "").trim();
			return Date.from(ZonedDateTime.parse(v, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant());
		} catch (Exception e) {
			return null;
		}
	}
}
