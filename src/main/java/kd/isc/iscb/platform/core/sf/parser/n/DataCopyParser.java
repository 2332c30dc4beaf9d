/*
 * Call node that reads its resource alias from the data_copy key.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

/**
 * 集成方案节点：以参数调用引入的启动方案或集成方案（data_copy 为资源别名），结果（实例或源、目标 id）写入 result_var。
 */
public class DataCopyParser extends CallParser {
	public DataCopyParser() {
		super("data_copy");
	}
}
