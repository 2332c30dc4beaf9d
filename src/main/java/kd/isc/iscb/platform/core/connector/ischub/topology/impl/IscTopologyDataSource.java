/*
 * Builds the neighbour lists for one data source. Upstream nodes are service flows, script APIs,
 * triggers that redirect source or target to this data source, and web APIs grouped under it. The
 * downstream list is delegated entirely to TopologyUtil.getEvcMeta.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.ischub.topology.Const;
import kd.isc.iscb.platform.core.connector.ischub.topology.TopologyUtil;

public class IscTopologyDataSource extends AbstractIscTopology implements Const {

	public IscTopologyDataSource(long id) {
		super(id);
	}

	@Override
	public List<String> getUpStreamList() {
		List<String> upList = new ArrayList<>();
		
		TopologyUtil.addFlowIDList(upList, ISC_DATA_SOURCE, id); // 服务编排表
		
		// 脚本API
		TopologyUtil.addScriptApiIDList(upList, ISC_DATA_SOURCE, id);
		
		addRedirectTrigger(upList);  // 重定向源/目标系统的触发器
		addWebApi(upList); // WebAPI
		
		return upList;
	}
	
	private void addWebApi(List<String> upList) {
		
		QFilter qFilter = new QFilter("group.id", "=", id);
		// Results are sorted by id descending and limited to 200 rows, so with more web APIs only
		// the 200 highest ids are listed.
		DynamicObjectCollection webApis = QueryServiceHelper.query("isc_apic_webapi", "id,enable",
				new QFilter[] { qFilter }, "id desc", 200);

		for (DynamicObject webApi : webApis) {
			upList.add(TopologyUtil.combination("isc_apic_webapi", webApi.getLong("id"),	TopologyUtil.formatEnable(webApi)));
		}
	}
	
	private void addRedirectTrigger(List<String> upList) {
		
		QFilter qFilter = new QFilter("new_source_system.id", "=", id);
		// The OR makes one filter, so a trigger redirecting both source and target here is
		// returned as one row and listed once.
		qFilter.or(new QFilter("new_target_system.id", "=", id));

		DynamicObjectCollection triggers = QueryServiceHelper.query("isc_data_copy_trigger", "id,enable",
				new QFilter[] { qFilter });

		for (DynamicObject trigger : triggers) {
			upList.add(TopologyUtil.combination("isc_data_copy_trigger", trigger.getLong("id"),	TopologyUtil.formatEnable(trigger)));
		}
	}

	@Override
	public List<String> getDownStreamList() {
		return TopologyUtil.getEvcMeta(ISC_DATA_SOURCE, id);
	}
}
