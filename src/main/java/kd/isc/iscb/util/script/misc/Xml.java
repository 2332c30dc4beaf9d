/*
 * Creates a fresh DocumentBuilder for every call and uses it either to parse a string or to create
 * an empty Document. Checked parser errors are rethrown through D.e.
 */
package kd.isc.iscb.util.script.misc;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import kd.isc.iscb.util.dt.D;

/**
 * XML 文档的解析与创建（不加载外部实体）。
 */
public class Xml {

	public static Document parse(String text) {
		// Namespace awareness is off here, so getLocalName returns null on the parsed nodes and
		// prefixed names appear whole in getNodeName.
		return parse(text, false);
	}

	public static Document parse(String text, boolean namespaceAware) {
		try {
			return newBuilder(namespaceAware).parse(new InputSource(new StringReader(text)));
		} catch (Exception e) {
			throw D.e(e);
		}
	}

	public static Document newDocument() {
		try {
			return newBuilder(false).newDocument();
		} catch (Exception e) {
			throw D.e(e);
		}
	}

	/**
	 * Secure processing, disabled external general and parameter entities, and no entity-reference
	 * expansion keep the parser from fetching or inlining outside content. Because the builder is
	 * created per call, no DocumentBuilder is ever shared between threads.
	 */
	private static DocumentBuilder newBuilder(boolean namespaceAware) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(namespaceAware);
		f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		f.setFeature("http://xml.org/sax/features/external-general-entities", false);
		f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		f.setExpandEntityReferences(false);
		return f.newDocumentBuilder();
	}
}
