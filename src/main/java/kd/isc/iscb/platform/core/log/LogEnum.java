/*
 * Catalogue of the log tables the cleanup can purge; each constant names its tables and the
 * columns that queries filter on. Callers read table and column names through the getters and bind
 * the time range through changeRange and getTypes, which treat only the event queue differently.
 * getLogType supplies the label shown to users.
 */
package kd.isc.iscb.platform.core.log;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 可清理的日志：主表、从表、多语言表、按其清理的时间字段、表示成功的状态字段及日志类型名称。
 * 主表名用大写，ClearLogUtil按它选择状态条件。事件队列的时间字段是毫秒数，参数按数值绑定。
 */
public enum LogEnum {

	/**
	 * Arguments in order: master table, slave table or null, multilingual table or null, time
	 * column, status column.
	 */
	JOB_INST("T_ISC_JOB_INST", null, null, "FCREATED_TIME", "FSTATE"),
	SF_PROC_INST("T_ISC_SF_PROC_INST", null, null, "FMODIFIED_TIME", "FSTATE"),
	SF_PROC_LOG("T_ISC_SF_PROC_LOG", null, null, "FCREATED_TIME", "FTYPE"),
	DATA_COPY_EXECUTION("T_ISC_DATA_COPY_EXECUTION", "T_ISC_DC_EXECUTION_PARAMS", "T_ISC_DATA_COPY_EXECUTION_L", "FMODIFYTIME", "FSTATE"),
	DATA_COPY_EXEC_LOG("T_ISC_DATA_COPY_EXEC_LOG", null, null, "FCREATED_TIME", "FSTATE"),
	TABLE_COPY_LOG("T_DBC_TABLE_COPY_LOG", "T_DBC_TC_LOG_ITEMS", null, "FCREATETIME", "FSTATE"),
	DATA_COMP_EXE("T_ISC_DATA_COMP_EXE", "T_ISC_DATA_EXE_PARAMS", null, "FCREATETIME", "FSTATE"),
	DATA_COMP_EXE_DET("T_ISC_DATA_COMP_EXE_DET", null, null, "FCREATETIME", "FSTATUS"),
	BILL_LOG_RELATION("T_ISCB_BILL_LOG_RELATION", null, null, "FTIME", "FSTATUS"),
	APIC_LOG("T_ISCB_APIC_LOG", null, null, "FEND_TIME", "FSTATE"),
	CALL_API_LOG("T_ISC_CALL_API_LOG", null, null, "FEND_TIME", "FSTATE"),
	BIZ_EXECUTION("T_ISCB_BIZ_EXECUTION", null, null, "FCREATED_TIME", "FSTATE"),
	BIZ_TRACE_TREE("T_ISCB_BIZ_TRACE_TREE", null, null, "FSTART_TIME", "FSTATE"),
	MQ_DATA_PUBLISHED("T_ISCB_MQ_DATA_PUBLISHED", null, null, "FPUBLISHED_TIME", "FSTATE"),
	MQ_DATA_RECEIVED("T_ISCB_MQ_DATA_RECEIVED", null, null, "FRECEIVED_TIME", "FSTATE"),
	/**
	 * These two constants have no status column, so field0 is null for them.
	 */
	MQ_STARTER_LOG("T_ISC_MQ_STARTER_LOG", null, null, "FRECEIVED_TIME", null),
	OPERATION_LOG("T_ISC_OPERATION_LOG", null, null, "FCREATED_TIME", null),
	CON_EVT_QUE("T_ISCB_CON_EVT_QUE", null, null, "FMODIFIED_TIME", "FSTATE");

	private final String masterTable;
	private final String slaveTable;
	private final String mlTable;
	/**
	 * Time column used for the date range; its name differs from table to table.
	 */
	private final String field;
	/**
	 * Status column, named FSTATE, FTYPE or FSTATUS depending on the table, or null.
	 */
	private final String field0;

	private LogEnum(String masterTable, String slaveTable, String mlTable, String field, String field0) {
		this.masterTable = masterTable;
		this.slaveTable = slaveTable;
		this.mlTable = mlTable;
		this.field = field;
		this.field0 = field0;
	}

	public String getMasterTable() {
		return masterTable;
	}

	public String getSlaveTable() {
		return slaveTable;
	}

	public String getMlTable() {
		return mlTable;
	}

	public String getField() {
		return field;
	}

	public String getField0() {
		return field0;
	}

	/**
	 * 时间范围的参数值：事件队列为毫秒数，其他为时间。
	 */
	public List<Object> changeRange(List<Object> range) {
		// Every other constant gets the same list back unchanged.
		return this == CON_EVT_QUE ? ParamTypeUtil.changeEveQue(range) : range;
	}

	public List<Integer> getTypes(boolean single) {
		// The types must match the values from changeRange, so both methods use the same
		// CON_EVT_QUE test.
		return this == CON_EVT_QUE ? ParamTypeUtil.evtTypes(single) : ParamTypeUtil.normalTypes(single);
	}

	public String getLogType() {
		switch (this) {
			case JOB_INST:
				return ResManager.loadKDString("后台任务", "LogEnum_0", "isc-iscb-platform-core", new Object[0]);
			case SF_PROC_INST:
				return ResManager.loadKDString("服务流程实例", "LogEnum_1", "isc-iscb-platform-core", new Object[0]);
			case SF_PROC_LOG:
				return ResManager.loadKDString("服务流程日志", "LogEnum_2", "isc-iscb-platform-core", new Object[0]);
			case DATA_COPY_EXECUTION:
				return ResManager.loadKDString("集成方案执行结果", "LogEnum_3", "isc-iscb-platform-core", new Object[0]);
			case DATA_COPY_EXEC_LOG:
				return ResManager.loadKDString("集成方案执行日志", "LogEnum_4", "isc-iscb-platform-core", new Object[0]);
			case TABLE_COPY_LOG:
				return ResManager.loadKDString("数据表复制日志", "LogEnum_5", "isc-iscb-platform-core", new Object[0]);
			case DATA_COMP_EXE:
				return ResManager.loadKDString("数据比对执行结果", "LogEnum_6", "isc-iscb-platform-core", new Object[0]);
			case DATA_COMP_EXE_DET:
				return ResManager.loadKDString("数据比对明细", "LogEnum_7", "isc-iscb-platform-core", new Object[0]);
			case BILL_LOG_RELATION:
				return ResManager.loadKDString("单据日志关系", "LogEnum_8", "isc-iscb-platform-core", new Object[0]);
			case APIC_LOG:
				return ResManager.loadKDString("API调用日志", "LogEnum_9", "isc-iscb-platform-core", new Object[0]);
			case CALL_API_LOG:
				return ResManager.loadKDString("调用API日志", "LogEnum_10", "isc-iscb-platform-core", new Object[0]);
			case BIZ_EXECUTION:
				return ResManager.loadKDString("业务执行记录", "LogEnum_11", "isc-iscb-platform-core", new Object[0]);
			case BIZ_TRACE_TREE:
				return ResManager.loadKDString("业务调用跟踪", "LogEnum_12", "isc-iscb-platform-core", new Object[0]);
			case MQ_DATA_PUBLISHED:
				return ResManager.loadKDString("消息发布记录", "LogEnum_13", "isc-iscb-platform-core", new Object[0]);
			case MQ_DATA_RECEIVED:
				return ResManager.loadKDString("消息接收记录", "LogEnum_14", "isc-iscb-platform-core", new Object[0]);
			case MQ_STARTER_LOG:
				return ResManager.loadKDString("消息启动日志", "LogEnum_15", "isc-iscb-platform-core", new Object[0]);
			case OPERATION_LOG:
				return ResManager.loadKDString("操作日志", "LogEnum_16", "isc-iscb-platform-core", new Object[0]);
			// The default branch serves CON_EVT_QUE; a newly added constant without its own case
			// would also get the event queue label.
			default:
				return ResManager.loadKDString("事件队列", "LogEnum_17", "isc-iscb-platform-core", new Object[0]);
		}
	}
}
