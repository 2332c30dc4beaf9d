/*
 * Builds one diagnostic line from a response text, its URL and error code, adding the page title
 * and body text that Jsoup extracts before the raw text.
 */
package kd.isc.iscb.platform.core.util;

import kd.isc.iscb.util.misc.HtmlParser;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class JsoupHtmlParser implements HtmlParser {

	@Override
	public String parse(String text, String url, String code) {
		try {
			Document parse = Jsoup.parse(text);
			StringBuilder s = new StringBuilder();
			s.append("URL:").append(url);
			s.append(";ErrorCode:").append(code);
			s.append(";Title:").append(parse.title());
			s.append(";Body:").append(parse.body().text());
			s.append(";Result:").append(text);
			return s.toString();
		} catch (Exception e) {
			// If parsing fails, the same line is built without title and body.
			StringBuilder s = new StringBuilder();
			s.append("URL:").append(url);
			s.append(";ErrorCode:").append(code);
			s.append(";Result:").append(text);
			return s.toString();
		}

	}
}
