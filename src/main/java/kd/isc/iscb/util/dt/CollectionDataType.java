/*
 * Lifts an element DataType to lists: narrow, forSave and forJson all go through one helper that
 * turns the input into a collection and applies the element type's matching method to each item.
 * Results are always new ArrayLists in the input's iteration order, and null stays null.
 */
package kd.isc.iscb.util.dt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * 列表类型：每个元素按元素类型转换；单个值视为只有一个元素的列表。
 */
public class CollectionDataType implements DataType {

	private final DataType elementType;

	public CollectionDataType(DataType elementType) {
		this.elementType = elementType;
	}

	@Override
	public Object narrow(Object outerValue) {
		return each(outerValue, elementType::narrow);
	}

	@Override
	public Object forSave(Object innerValue) {
		return each(innerValue, elementType::forSave);
	}

	@Override
	public Object forJson(Object innerValue) {
		return each(innerValue, elementType::forJson);
	}

	private static List<Object> each(Object value, UnaryOperator<Object> f) {
		if (value == null) {
			return null;
		}
		// Collections are used as they are and object arrays are wrapped; anything else, including
		// a primitive array such as int[], becomes a one-element list.
		Collection<?> c = value instanceof Collection ? (Collection<?>) value
				: value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
		// A new list is built even for list input, so the caller's collection is never changed;
		// each item, null included, goes to the element type on its own.
		List<Object> list = new ArrayList<Object>(c.size());
		for (Object o : c) {
			list.add(f.apply(o));
		}
		return list;
	}

	@Override
	public String toString() {
		// An element type printing as X gives List(X).
		return "List(" + elementType + ")";
	}
}
