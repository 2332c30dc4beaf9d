/*
 * A trigger that also reports which of the five Type kinds of start it is.
 */
package kd.isc.iscb.platform.core.sf;

/**
 * 流程的启动节点。其类型与流程定义的 INIT_MODE 同名。
 */
public interface FlowStarter extends FlowTrigger {
	enum Type {
		MANUAL, TIMER, EVENT, MESSAGE, SUB_FLOW
	}

	Type getType();
}
