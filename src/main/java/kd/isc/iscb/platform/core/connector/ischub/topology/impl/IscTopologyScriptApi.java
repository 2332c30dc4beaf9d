/*
 * Builds the topology neighbours of one script API. Upstream entries are service flows that
 * reference it, found by TopologyUtil.addFlowIDList, plus event-triggered API calls that target
 * it. Downstream entries come from the script's resources collection: data sources get a state
 * from TopologyUtil.getLinkState, and the other listed categories get a state from their own
 * enable field.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.ischub.topology.Const;
import kd.isc.iscb.platform.core.connector.ischub.topology.TopologyUtil;

public class IscTopologyScriptApi extends AbstractIscTopology implements Const {

	/**
	 * Resource categories that produce a downstream entry; a category outside this set is skipped.
	 * isc_data_source is also handled by its own branch first, so its entry here is never reached.
	 */
	private Set<String> RESOURCESS = new HashSet<>(Arrays.asList(
    		"isc_data_source",
    		"isc_custom_function",
    		"isc_apic_for_external_api",
    		"isc_apic_mservice",
    		"isc_service_flow",
    		"isc_data_copy",
			"isc_apic_webapi"
    ));

	public IscTopologyScriptApi(long id) {
		super(id);
	}
	
	@Override
	public List<String> getUpStreamList() {
		List<String> upList = new ArrayList<>();
		TopologyUtil.addFlowIDList(upList, "isc_apic_script", id);
		addEvtApi(upList);
		return upList;
	}

	/**
	 * Adds each isc_call_api_by_evt record whose api reference is this script, with a state taken
	 * from its enable field.
	 */
	private void addEvtApi(List<String> upList) {
		QFilter qFilter = new QFilter("api.id", "=", id);
		DynamicObjectCollection evts = QueryServiceHelper.query("isc_call_api_by_evt", "id,enable", new QFilter[] {qFilter});
		for (DynamicObject evt : evts) {
			upList.add(TopologyUtil.combination("isc_call_api_by_evt", evt.getLong("id"),
					TopologyUtil.formatEnable(evt)));
		}
	}

	@Override
	public List<String> getDownStreamList() {
		List<String> downList = new ArrayList<>();
		// The full script record is loaded because the resources collection and each res_ref are
		// needed; a query for only the enable field is then made for each non-data-source
		// resource.
		DynamicObject scriptApi = BusinessDataServiceHelper.loadSingle(id, "isc_apic_script");
		DynamicObjectCollection resources = scriptApi.getDynamicObjectCollection("resources");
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
		return downList;
	}
}
