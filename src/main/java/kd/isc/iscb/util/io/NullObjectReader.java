/*
 * An empty ObjectReader: read always gives null, the count is 0, and close does nothing.
 */
package kd.isc.iscb.util.io;

/**
 * A reader without items.
 */
public class NullObjectReader<T> implements ObjectReader<T> {

	@Override
	public T read() {
		return null;
	}

	@Override
	public int getTotalCount() {
		return 0;
	}

	@Override
	public void close() {
	}
}
