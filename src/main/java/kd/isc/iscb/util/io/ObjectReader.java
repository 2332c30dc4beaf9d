/*
 * A pull-style source: callers read until they get null, then close it.
 */
package kd.isc.iscb.util.io;

/**
 * A stream of items: read() gives the next item, or null at the end.
 */
public interface ObjectReader<T> {

	T read();

	/**
	 * The number of items this reader hands out, -1 when not known.
	 */
	int getTotalCount();

	void close();
}
