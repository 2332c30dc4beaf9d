/*
 * Renders one thread as a header line with its quoted name, id and state, followed by one
 * tab-indented "at" line per stack frame, top frame first.
 */
package kd.isc.iscb.util.connector.server;

/**
 * The stack of a running thread as text.
 */
public class ThreadDump {

	public static String dump(Thread thread) {
		StringBuilder s = new StringBuilder();
		s.append('"').append(thread.getName()).append("\" id=").append(thread.getId()).append(' ').append(thread.getState());
		// A thread that is not alive has an empty stack trace, which leaves only the header.
		for (StackTraceElement e : thread.getStackTrace()) {
			s.append("\n\tat ").append(e);
		}
		return s.toString();
	}
}
