/*
 * Binds CallParser to the "webapi" kind and adds no behaviour of its own.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

/**
 * WebAPI 调用节点：调用引入的第三方接口，参数依次为请求体、请求头、URL 参数。
 */
public class WebApiInvokerParser extends CallParser {
	public WebApiInvokerParser() {
		super("webapi");
	}
}
