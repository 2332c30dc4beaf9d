/*
 * A push-style target: callers write items, then commit, or call rollback when writing fails.
 */
package kd.isc.iscb.util.io;

/**
 * A sink of items: write each, then commit, or roll back on an error.
 */
public interface ObjectWriter<T> {

	void write(T obj);

	void commit();

	/**
	 * Undoes what was written since the last commit; true when the error was handled.
	 */
	boolean rollback(Throwable e);
}
