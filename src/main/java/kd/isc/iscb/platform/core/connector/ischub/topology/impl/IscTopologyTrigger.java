/*
 * Uses both base helpers. The users of the trigger form its upstream, and its data_copy_id field
 * yields the downstream scheme, recorded as enabled.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology.impl;

import java.util.List;

/**
 * 启动方案节点：上游为使用它的服务流程和脚本API，下游为它启动的集成方案。
 */
public class IscTopologyTrigger extends AbstractIscTopology {

	public IscTopologyTrigger(long id) {
		super(id);
	}

	@Override
	public List<String> getUpStreamList() {
		return resourceUsers("isc_data_copy_trigger");
	}

	@Override
	public List<String> getDownStreamList() {
		return refList("isc_data_copy_trigger", "data_copy_id", "isc_data_copy", false);
	}
}
