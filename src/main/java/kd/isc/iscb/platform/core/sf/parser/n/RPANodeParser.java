/*
 * Configures HostServiceParser for the RPA task service's startTask method, taking the id from
 * rpa_flow_id.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

/**
 * RPA：以参数启动 RPA 流程（rpa_flow_id），RPA 服务返回的任务写入 rpa_task_id 指定的变量。
 */
public class RPANodeParser extends HostServiceParser {
	public RPANodeParser() {
		super("rpa", "rpa", "RpaTaskService", "startTask", "rpa_flow_id", "rpa_task_id");
	}
}
