/*
 * Binds UsedResourceTopology to isc_apic_for_external_api, so its downstream is always an empty
 * list.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology.impl;

/**
 * 外部API节点：上游为使用它的服务流程和脚本API。
 */
public class IscTopologyExternalApi extends UsedResourceTopology {

	public IscTopologyExternalApi(long id) {
		super(id, "isc_apic_for_external_api");
	}
}
