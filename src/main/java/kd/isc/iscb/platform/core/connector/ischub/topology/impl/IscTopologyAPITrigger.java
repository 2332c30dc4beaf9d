/*
 * Reads both neighbours from the same isc_call_api_by_evt row, the schema side without an enable
 * lookup and the script API side with one.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology.impl;

import java.util.List;

/**
 * 事件调用API节点：上游为触发事件的集成对象，下游为被调用的脚本API。
 */
public class IscTopologyAPITrigger extends AbstractIscTopology {

	public IscTopologyAPITrigger(long id) {
		super(id);
	}

	@Override
	public List<String> getUpStreamList() {
		return refList("isc_call_api_by_evt", "metaschema", "isc_metadata_schema", false);
	}

	@Override
	public List<String> getDownStreamList() {
		return refList("isc_call_api_by_evt", "api", "isc_apic_script", true);
	}
}
