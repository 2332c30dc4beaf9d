/*
 * Maps the one-letter state codes stored for an integration execution to localized descriptions;
 * getDescByStatus is the lookup from a stored code.
 */
package kd.isc.iscb.platform.core.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 集成方案执行（isc_data_copy_execution）的状态：状态码即字段state中保存的值。
 */
public enum ExecutionStatus {

	/**
	 * Codes must stay unique, since getDescByStatus returns the description of the first constant
	 * whose code matches.
	 */
	CREATED("C"), WAITING("W"), RUNNING("R"), FINISHED("S"), FAIL("F"), PART("P"), CANCELLED("X");

	private final String status;

	private ExecutionStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}

	private String getDesc() {
		// CANCELLED is reached through the default branch, so a constant added without its own
		// case would also be described as cancelled.
		switch (this) {
			case CREATED:
				return ResManager.loadKDString("已创建", "ExecutionStatus_0", "isc-iscb-platform-core", new Object[0]);
			case WAITING:
				return ResManager.loadKDString("等待中", "ExecutionStatus_1", "isc-iscb-platform-core", new Object[0]);
			case RUNNING:
				return ResManager.loadKDString("执行中", "ExecutionStatus_2", "isc-iscb-platform-core", new Object[0]);
			case FINISHED:
				return ResManager.loadKDString("已完成", "ExecutionStatus_3", "isc-iscb-platform-core", new Object[0]);
			case FAIL:
				return ResManager.loadKDString("失败", "ExecutionStatus_4", "isc-iscb-platform-core", new Object[0]);
			case PART:
				return ResManager.loadKDString("部分成功", "ExecutionStatus_5", "isc-iscb-platform-core", new Object[0]);
			default:
				return ResManager.loadKDString("已撤消", "ExecutionStatus_6", "isc-iscb-platform-core", new Object[0]);
		}
	}

	/**
	 * 未知的状态码原样返回。
	 */
	public static String getDescByStatus(String status) {
		// Linear search over values(). For example, "P" gives the partly-successful text, and a
		// null code matches nothing and comes back as null.
		for (ExecutionStatus s : values()) {
			if (s.status.equals(status)) {
				return s.getDesc();
			}
		}
		return status;
	}
}
