/*
 * Subclasses supply the text line by line together with its line count, which is how the debugger
 * reads what is running.
 */
package kd.isc.iscb.util.debugger;

/**
 * 可调试的资源：按行（从1起）展示的文本。
 */
public abstract class DebuggableResource {

	public abstract String getLine(int line);

	public abstract int getLineCount();
}
