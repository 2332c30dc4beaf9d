/*
 * Two lifecycle calls with no return value, so failures can surface only as exceptions.
 */
package kd.isc.iscb.platform.core.sf;

/**
 * 流程发布后启用、停用时随之启用、停用的触发器（如定时、事件启动）。
 */
public interface FlowTrigger {
	void enable();

	void disable();
}
