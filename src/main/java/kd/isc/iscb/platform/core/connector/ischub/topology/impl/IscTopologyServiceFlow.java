/*
 * Builds the topology neighbours of one service flow. Upstream entries are flows and script APIs
 * that call it, API wrappers exposing it, and, for a released flow started by an event, the
 * metadata schemas named by its EventStarter nodes. Downstream entries start from the list
 * returned by TopologyUtil.getEvcMeta and then add each resource in the flow's resources
 * collection whose category is listed in the set. Data sources take their state from
 * TopologyUtil.getLinkState, and the other categories from their enable field.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.ischub.topology.Const;
import kd.isc.iscb.platform.core.connector.ischub.topology.TopologyUtil;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.ServiceFlowReleaser;
import kd.isc.iscb.util.dt.D;

public class IscTopologyServiceFlow extends AbstractIscTopology implements Const {
	
	/**
	 * Categories of flow resources that produce a downstream entry; isc_data_source is matched by
	 * an earlier branch, so only the other entries select the enable lookup.
	 */
	private Set<String> RESOURCESS = new HashSet<>(Arrays.asList(
    		"isc_data_source",
			"isc_data_copy_trigger",
    		"isc_custom_function",
    		"isc_apic_for_external_api",
			"isc_apic_script",
    		"isc_apic_mservice",
			"isc_service_flow",
    		"isc_data_copy",
			"isc_metadata_schema",
			"isc_value_conver_rule",
			"isc_apic_webapi"
    ));

	public IscTopologyServiceFlow(long id) {
		super(id);
	}

	@Override
	public List<String> getUpStreamList() {
		List<String> upList = new ArrayList<>();
		TopologyUtil.addFlowIDList(upList, "isc_service_flow", id);
		TopologyUtil.addScriptApiIDList(upList, "isc_service_flow", id);
		queryFlowApi(upList);
		// The schema lookup runs only when the flow is released and its init_mode is EVENT,
		// because only then does a released diagram with event starters exist.
		DynamicObject flow = QueryServiceHelper.queryOne("isc_service_flow", "init_mode,is_released", new QFilter[] {new QFilter("id", "=", id)});
		if (flow.getBoolean("is_released") && "EVENT".equals(flow.getString("init_mode"))) {
			queryMeta(upList);
		}
		return upList;
	}

	private void queryFlowApi(List<String> upList) {
		QFilter qFilter = new QFilter("service_flow_id", "=", id);
		DynamicObjectCollection apis = QueryServiceHelper.query("isc_apic_by_sf", "id,enable", new QFilter[] {qFilter});
		for (DynamicObject api : apis) {
			upList.add(TopologyUtil.combination("isc_apic_by_sf", api.getLong("id"), TopologyUtil.formatEnable(api)));
		}
	}

	private void queryMeta(List<String> upList) {
		// Relies on the released and EVENT check in getUpStreamList; each EventStarter node adds
		// its data_schema id with fixed state 1, without comparing it to any other id.
		long releasedId = ServiceFlowParser.findReleasedFlowId(id);
		Map<String, Object> diagram = ServiceFlowReleaser.getDiagramJson(releasedId);
		Map<String, Object> nodes = (Map<String, Object>) diagram.get("nodes");
		for(Map.Entry<String, Object> node : nodes.entrySet()) {
			Map<String, Object> detail = (Map<String, Object>) node.getValue();  
			if ("EventStarter".equalsIgnoreCase(D.s(detail.get("type"))) ) {
				long metaId = D.l(detail.get("data_schema"));
				upList.add(TopologyUtil.combination("isc_metadata_schema", metaId, 1));
			}
		}
	}

	@Override
	public List<String> getDownStreamList() {
		// Resource entries are appended to the list returned by getEvcMeta, so that list has to
		// allow additions.
		List<String> downList = TopologyUtil.getEvcMeta("isc_service_flow", id);
		getResourceList(downList);
		return downList;
	}

	private void getResourceList(List<String> downList) {
		DynamicObject flow = BusinessDataServiceHelper.loadSingle(id, "isc_service_flow");
		DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
		for (DynamicObject resource : resources) {
			String resourceType = resource.getString("res_category");
			if ("isc_data_source".equals(resourceType)) {
				long resourceId = resource.getDynamicObject("res_ref").getLong("id");
				downList.add(TopologyUtil.combination("isc_data_source", resourceId, TopologyUtil.getLinkState(resourceId)));
			} else if (RESOURCESS.contains(resourceType)) {
				long resourceId = resource.getDynamicObject("res_ref").getLong("id");
				DynamicObject objEnable = QueryServiceHelper.queryOne(resourceType, "enable", new QFilter[] {new QFilter("id", "=", resourceId)});
				downList.add(TopologyUtil.combination(resourceType, resourceId, TopologyUtil.formatEnable(objEnable)));
			}
		}
	}
}
