/*
 * Binds UsedResourceTopology to the isc_apic_mservice entity, so the node has no downstream
 * entries.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology.impl;

/**
 * 微服务API节点：上游为使用它的服务流程和脚本API。
 */
public class IscTopologyApicMservice extends UsedResourceTopology {

	public IscTopologyApicMservice(long id) {
		super(id, "isc_apic_mservice");
	}
}
