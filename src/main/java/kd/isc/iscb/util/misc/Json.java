/*
 * Converts between JSON text and Java values using fastjson. toString first asks the registered
 * serializers. If none handles the top value and at least one is registered, convert walks maps,
 * collections and arrays, replacing each value that has a serializer with the parsed form of its
 * JSON, so fastjson then writes plain maps and lists. toObject parses text and keeps the key
 * order.
 */
package kd.isc.iscb.util.misc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * JSON text to and from maps and lists. Objects of a class with a registered Serializer are
 * written by that serializer, also inside maps, collections and arrays.
 */
public class Json {

	/**
	 * Writes the JSON form of the objects of one class.
	 */
	public interface Serializer {

		Class<?> getTargetClass();

		String toJson(Object obj);
	}

	/**
	 * Copy-on-write, so register can run while other threads serialize. Serializers are tried in
	 * registration order.
	 */
	private static final List<Serializer> serializers = new CopyOnWriteArrayList<>();

	public static void register(Serializer serializer) {
		serializers.add(serializer);
	}

	private static Serializer find(Object value) {
		if (value == null) {
			return null;
		}
		for (Serializer s : serializers) {
			// isInstance also matches subclasses, so a serializer for a supertype registered
			// earlier wins over one for a subtype registered later.
			if (s.getTargetClass().isInstance(value)) {
				return s;
			}
		}
		return null;
	}

	public static String toString(Object value) {
		return toString(value, false);
	}

	/**
	 * Null map values are written; format gives an indented text.
	 */
	public static String toString(Object value, boolean format) {
		Serializer s = find(value);
		if (s != null) {
			return s.toJson(value);
		}
		// With no serializers registered, the value goes to fastjson unchanged and the copy is
		// skipped.
		Object v = serializers.isEmpty() ? value : convert(value);
		// Circular-reference detection is off, so an object reached twice is written out in full
		// both times rather than as a fastjson $ref.
		SerializerFeature[] features = format
				? new SerializerFeature[] { SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.PrettyFormat }
				: new SerializerFeature[] { SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect };
		return JSON.toJSONString(v, features);
	}

	/**
	 * The value with every object that has a serializer replaced by the value of its JSON text;
	 * maps, collections and arrays are copied on the way.
	 */
	private static Object convert(Object value) {
		Serializer s = find(value);
		if (s != null) {
			// The serializer's text is parsed back with its key order kept so the outer writer can
			// embed it; a serializer that produces invalid JSON makes this throw.
			return JSON.parse(s.toJson(value), Feature.OrderedField);
		}
		if (value instanceof Map) {
			// Keys are kept as they are; only the values are converted.
			Map<Object, Object> map = new LinkedHashMap<>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				map.put(e.getKey(), convert(e.getValue()));
			}
			return map;
		}
		// Object arrays become lists. Primitive arrays are not Object[], so they fall through
		// unchanged.
		if (value instanceof Collection || value instanceof Object[]) {
			Collection<?> c = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
			List<Object> list = new ArrayList<>(c.size());
			for (Object o : c) {
				list.add(convert(o));
			}
			return list;
		}
		return value;
	}

	/**
	 * A Map (keys in text order), a List or a plain value; null for null text.
	 */
	public static Object toObject(String text) {
		if (text == null) {
			return null;
		}
		// OrderedField keeps object keys in the order they appear in the text.
		return JSON.parse(text, Feature.OrderedField);
	}
}
