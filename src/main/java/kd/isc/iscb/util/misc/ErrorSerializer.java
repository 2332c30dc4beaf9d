/*
 * Turns an error into display text through a process-wide strategy. It is held in an
 * AtomicReference so it can be swapped while other threads read it; the default hands the error to
 * StringUtil.toString.
 */
package kd.isc.iscb.util.misc;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Turns an error into the text shown to users. The product sets its own in REF at start; the
 * default gives the stack trace.
 */
public abstract class ErrorSerializer {

	public static final AtomicReference<ErrorSerializer> REF = new AtomicReference<ErrorSerializer>(new ErrorSerializer() {

		@Override
		public String toString(Throwable e) {
			return StringUtil.toString(e);
		}
	});

	public abstract String toString(Throwable e);
}
