package kd.isc.iscb.platform.core.connector.ischub.topology.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.ischub.topology.Const;
import kd.isc.iscb.platform.core.connector.ischub.topology.TopologyUtil;

/**
 * Builds the topology neighbours of one Web API: upstream are service flows and script APIs that
 * reference it, and downstream are every resource in its resources collection plus the data source
 * given by its group. Resource states come from each resource's enable field, and the group's data
 * source entry always uses state 1.
 */
public class IscTopologyWebAPI extends AbstractIscTopology implements Const {

	public IscTopologyWebAPI(long id) {
		super(id);
	}

	@Override
	public List<String> getUpStreamList() {
		List<String> upList = new ArrayList<>();
		TopologyUtil.addFlowIDList(upList, "isc_apic_webapi", id);
		TopologyUtil.addScriptApiIDList(upList, "isc_apic_webapi", id);
		return upList;
	}

	@Override
	public List<String> getDownStreamList() {
		List<String> downList = new ArrayList<>();
		DynamicObject webAPI = BusinessDataServiceHelper.loadSingle(id, "isc_apic_webapi");
		addResources(downList, webAPI);
		// The group id is added as an isc_data_source entry with fixed state 1, after all resource
		// entries.
		downList.add(TopologyUtil.combination("isc_data_source", webAPI.getLong("group.id"), 1));
		return downList;
	}

	/**
	 * Unlike the script API and service flow versions, no category filter is applied: every
	 * resource's res_category is used directly as the entity name for its enable lookup.
	 */
	private static void addResources(List<String> downList, DynamicObject webAPI) {
		DynamicObjectCollection resources = webAPI.getDynamicObjectCollection("resources");
		for (DynamicObject resource : resources) {
			String resourceType = resource.getString("res_category");
			long resourceId = resource.getDynamicObject("res_ref").getLong("id");
			DynamicObject objEnable = QueryServiceHelper.queryOne(resourceType, "enable", new QFilter[] {new QFilter("id", "=", resourceId)});
			downList.add(TopologyUtil.combination(resourceType, resourceId, TopologyUtil.formatEnable(objEnable)));
		}
	}

}
