/*
 * Node for isc_mq_bill_data_pub. Its upstream is the schema in its meta_data field, recorded as
 * enabled, and its downstream is always empty.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * 单据消息发布节点：上游为发布数据的集成对象。
 */
public class IscTopologyMesBillPub extends AbstractIscTopology {

	public IscTopologyMesBillPub(long id) {
		super(id);
	}

	@Override
	public List<String> getUpStreamList() {
		return refList("isc_mq_bill_data_pub", "meta_data", "isc_metadata_schema", false);
	}

	@Override
	public List<String> getDownStreamList() {
		return new ArrayList<String>();
	}
}
