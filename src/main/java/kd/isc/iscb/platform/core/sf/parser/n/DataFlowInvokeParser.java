/*
 * Passes isc, iscb, DataFlowService and invoke to HostServiceParser, together with the dataflow_id
 * and result_var keys.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

/**
 * 数据流调用：以参数运行宿主平台的数据流（dataflow_id），运行结果写入 result_var。
 */
public class DataFlowInvokeParser extends HostServiceParser {
	public DataFlowInvokeParser() {
		super("isc", "iscb", "DataFlowService", "invoke", "dataflow_id", "result_var");
	}
}
