/*
 * Uses the same alias key as DataCopyParser, data_copy.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

/**
 * 集成方案节点（旧）：同 DataCopyParser。
 */
public class DataCopySchemaParser extends CallParser {
	public DataCopySchemaParser() {
		super("data_copy");
	}
}
