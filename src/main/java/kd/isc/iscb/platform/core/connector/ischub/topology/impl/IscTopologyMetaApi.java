/*
 * Follows the metadata field of isc_apic_by_meta_schema without reading the schema's enable flag.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology.impl;

/**
 * 集成对象API节点：下游为它发布的集成对象。
 */
public class IscTopologyMetaApi extends ApiTopology {

	public IscTopologyMetaApi(long id) {
		super(id, "isc_apic_by_meta_schema", "metadata", "isc_metadata_schema", false);
	}
}
