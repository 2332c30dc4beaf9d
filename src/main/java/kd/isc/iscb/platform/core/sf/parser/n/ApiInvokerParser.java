/*
 * Call node that reads its resource alias from the api key.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

/**
 * 接口调用节点：调用引入的服务流程或接口。
 */
public class ApiInvokerParser extends CallParser {
	public ApiInvokerParser() {
		super("api");
	}
}
