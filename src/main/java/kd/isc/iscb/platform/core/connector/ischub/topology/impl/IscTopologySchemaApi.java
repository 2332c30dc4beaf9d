/*
 * Follows the schema field to isc_data_copy and records the target as enabled without a lookup.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology.impl;

/**
 * 集成方案API节点：下游为它发布的集成方案。
 */
public class IscTopologySchemaApi extends ApiTopology {

	public IscTopologySchemaApi(long id) {
		super(id, "isc_apic_by_dc_schema", "schema", "isc_data_copy", false);
	}
}
