/*
 * Uses the same alias key as DataCopyParser, data_copy.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

/**
 * 启动方案节点（旧）：同 DataCopyParser。
 */
public class DataCopyTriggerParser extends CallParser {
	public DataCopyTriggerParser() {
		super("data_copy");
	}
}
