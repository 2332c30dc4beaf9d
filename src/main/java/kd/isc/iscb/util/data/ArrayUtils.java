/*
 * Splits a list or an array into consecutive chunks of a fixed size; the array form wraps the
 * array as a list and reuses the list form.
 */
package kd.isc.iscb.util.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArrayUtils {

	/**
	 * Cuts the list into consecutive parts of at most size items; the last part may be shorter.
	 */
	public static <T> List<List<T>> split(List<T> list, int size) {
		// A size of zero would keep the loop from ever advancing, so any size below 1 is refused
		// up front.
		if (size <= 0) {
			throw new IllegalArgumentException("size must be positive: " + size);
		}
		// Room for the chunk count plus one: 5 items in parts of 2 reserve 3 slots.
		List<List<T>> parts = new ArrayList<>(list.size() / size + 1);
		for (int i = 0; i < list.size(); i += size) {
			// Each chunk is copied out of subList, so chunks stay valid if the source list changes
			// later; 5 items with size 2 give parts of 2, 2 and 1, and an empty list gives no
			// parts.
			parts.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
		}
		return parts;
	}

	public static <T> List<List<T>> split(T[] array, int size) {
		return split(Arrays.asList(array), size);
	}
}
