/*
 * Follows service_flow_id and reads the flow's own enable flag for the entry.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology.impl;

/**
 * 服务流程API节点：下游为它发布的服务流程。
 */
public class IscTopologyServiceFlowApi extends ApiTopology {

	public IscTopologyServiceFlowApi(long id) {
		super(id, "isc_apic_by_sf", "service_flow_id", "isc_service_flow", true);
	}
}
