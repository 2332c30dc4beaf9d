/*
 * A sink for errors that a utility reports instead of throwing; implementations decide where those
 * errors go.
 */
package kd.isc.iscb.util.misc;

/**
 * Where a utility reports the errors it does not throw.
 */
public abstract class Logger {

	public abstract void error(String message, Throwable e);
}
