/*
 * Immutable holder for one workflow process instance: instance id, name, state, business key,
 * creation and modification dates, and definition id, all set once in the constructor. The Date
 * objects are stored and returned as given, so a caller that later changes one also changes what
 * the getters return.
 */
package kd.isc.iscb.platform.core.connector;

import java.util.Date;

/**
 * 工作流实例的状态信息。
 */
public class WorkflowInfo {

	/**
	 * Only these three states exist, so any source state must be mapped to one of them.
	 */
	public enum State {
		Running, Suspended, Completed
	}

	private final String procInstId;
	private final String name;
	private final State state;
	private final String businessKey;
	private final Date createDate;
	private final Date modifyDate;
	private final String procDefId;

	public WorkflowInfo(String procInstId, String name, State state, String businessKey, Date createDate,
			Date modifyDate, String procDefId) {
		this.procInstId = procInstId;
		this.name = name;
		this.state = state;
		this.businessKey = businessKey;
		this.createDate = createDate;
		this.modifyDate = modifyDate;
		this.procDefId = procDefId;
	}

	public String getProcInstId() {
		return procInstId;
	}

	public String getName() {
		return name;
	}

	public State getState() {
		return state;
	}

	public String getBusinessKey() {
		return businessKey;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public Date getModifyDate() {
		return modifyDate;
	}

	public String getProcDefId() {
		return procDefId;
	}
}
