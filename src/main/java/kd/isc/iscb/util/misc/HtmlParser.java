/*
 * Turns an HTML error answer into short text through a replaceable parser held in INSTANCE. The
 * default ignores the HTML and returns one line with the URL, the error code and the raw text.
 */
package kd.isc.iscb.util.misc;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Turns an HTML answer of a failed call into a short text. The product sets its own in INSTANCE
 * at start; the default keeps the raw text.
 */
public interface HtmlParser {

	AtomicReference<HtmlParser> INSTANCE = new AtomicReference<HtmlParser>(
			(text, url, code) -> "URL:" + url + ";ErrorCode:" + code + ";Result:" + text);

	String parse(String text, String url, String code);
}
