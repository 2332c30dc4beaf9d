/*
 * Hands out a collection's items one at a time as an ObjectReader. The total is the size when the
 * reader is made, and close drops the iterator so later reads return null.
 */
package kd.isc.iscb.util.io;

import java.util.Collection;
import java.util.Iterator;

public class ListAsReader<T> implements ObjectReader<T> {

	private final int total;
	private Iterator<T> it;

	public ListAsReader(Collection<T> list) {
		this.total = list.size();
		this.it = list.iterator();
	}

	@Override
	public T read() {
		Iterator<T> i = it;
		// A null element also reads as null, which an ObjectReader caller takes as the end.
		return i != null && i.hasNext() ? i.next() : null;
	}

	@Override
	public int getTotalCount() {
		return total;
	}

	@Override
	public void close() {
		it = null;
	}
}
