/*
 * Follows the trigger field and reads the trigger's enable flag for the entry.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology.impl;

/**
 * 启动方案API节点：下游为它发布的启动方案。
 */
public class IscTopologyTriggerApi extends ApiTopology {

	public IscTopologyTriggerApi(long id) {
		super(id, "isc_apic_by_dc_trigger", "trigger", "isc_data_copy_trigger", true);
	}
}
