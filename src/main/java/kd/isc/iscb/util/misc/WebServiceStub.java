package kd.isc.iscb.util.misc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Turns XML nodes into plain values: elements become map entries by tag name (a tag met more
 * than once gives a list), an element without child elements gives its text.
 */
public class WebServiceStub {

	/**
	 * A map of the element nodes, or the text when there are none, or null when both are absent.
	 */
	@SuppressWarnings("unchecked")
	public static Object wrap(NodeList nodes) {
		Map<String, Object> map = new LinkedHashMap<>();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				String name = n.getLocalName() == null ? n.getNodeName() : n.getLocalName();
				Object value = wrap(n.getChildNodes());
				Object old = map.get(name);
				if (old == null && !map.containsKey(name)) {
					map.put(name, value);
				} else if (old instanceof List) {
					((List<Object>) old).add(value);
				} else {
					List<Object> list = new ArrayList<>();
					list.add(old);
					list.add(value);
					map.put(name, list);
				}
			} else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(n.getNodeValue());
			}
		}
		if (!map.isEmpty()) {
			return map;
		}
		String s = text.toString().trim();
		return s.isEmpty() ? null : s;
	}
}
