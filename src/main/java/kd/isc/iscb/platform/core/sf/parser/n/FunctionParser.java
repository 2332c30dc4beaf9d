/*
 * Binds CallParser to the "function" kind and adds no behaviour of its own.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

/**
 * 自定义函数节点：调用引入的自定义函数。
 */
public class FunctionParser extends CallParser {
	public FunctionParser() {
		super("function");
	}
}
