/*
 * Builds the neighbour lists for one data copy scheme. Upstream nodes are its triggers, service
 * flows, script APIs, APIs bound to the scheme and conversion rules that name it. Downstream nodes
 * are its source and target schemas, data table schemas read by SQL and conversion rules used in
 * its mappings. This mirrors IscTopologyConvertRule, where a rule lists data copy schemes on both
 * sides. The lists keep the order in which the helpers are called.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology.impl;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.ischub.topology.Const;
import kd.isc.iscb.platform.core.connector.ischub.topology.TopologyUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;

public class IscTopologyDataCopy extends AbstractIscTopology implements Const {

	public IscTopologyDataCopy(long id) {
		super(id);
	}

	@Override
	public List<String> getUpStreamList() {
		List<String> upList = new ArrayList<>();

		queryUpTrigger(upList);
		
		TopologyUtil.addFlowIDList(upList, ISC_DATA_COPY, id);	// 服务编排表
		
		// 脚本API
		TopologyUtil.addScriptApiIDList(upList, ISC_DATA_COPY, id);
		
		queryUpApi(upList); // API
		queryUpConvertValue(upList);

		return upList;
	}
	
	// 查询直接上游 数据转换方案
	private void queryUpConvertValue(List<String> upList) {
		QFilter qFilter = new QFilter("data_copy_schema.id", "=", id);
		DynamicObjectCollection collection = QueryServiceHelper.query("isc_value_conver_rule", "id", new QFilter[] { qFilter });

		for (DynamicObject value : collection) {
			// Conversion rules are always recorded with enable 1.
			upList.add(TopologyUtil.combination("isc_value_conver_rule", value.getLong("id"), 1));
		}
	}
	
	// 查询直接上游 API
	private void queryUpApi(List<String> upList) {
		QFilter qFilter = new QFilter("schema.id", "=", id);
		DynamicObjectCollection collection = QueryServiceHelper.query("isc_apic_by_dc_schema", "id,enable", new QFilter[] { qFilter });

		for (DynamicObject api : collection) {
			upList.add(TopologyUtil.combination("isc_apic_by_dc_schema", api.getLong("id"),	api.get(ENABLE)));
		}
	}
	
	// 查询直接上游 触发器
	private void queryUpTrigger(List<String> upList) {
		QFilter qFilter = new QFilter("data_copy.id", "=", id);
		DynamicObjectCollection triggers = QueryServiceHelper.query("isc_data_copy_trigger", "id,enable",
				new QFilter[] { qFilter });

		for (DynamicObject trigger : triggers) {
			// The trigger's enable value goes through TopologyUtil.formatEnable, while queryUpApi
			// passes its raw enable field.
			upList.add(TopologyUtil.combination("isc_data_copy_trigger", trigger.getLong("id"),	TopologyUtil.formatEnable(trigger)));
		}
	}

	@Override
	public List<String> getDownStreamList() {
		List<String> downList = new ArrayList<>();
		
		addMeta(downList);	// 基础元数据节点
		addConverRule(downList);// 数据转换节点
		
		return downList;
	}
	
	/**
	 * Loads the whole scheme to walk its mapping entries. There is no de-duplication, so a rule
	 * used by three entries appears three times.
	 */
	private void addConverRule(List<String> downList) {
		
		DynamicObject dataCopy = BusinessDataServiceHelper.loadSingle(id, "isc_data_copy");
		
		DynamicObjectCollection mapping_entries = dataCopy.getDynamicObjectCollection("mapping_entries");
		
		for (DynamicObject obj : mapping_entries) {
			
			DynamicObject rule = (DynamicObject) obj.get("value_conver_rule");
			// Entries without a conversion rule are skipped.
			if (rule != null) {
				downList.add(TopologyUtil.combination("isc_value_conver_rule", rule.getLong("id"), 1));
			}
		}
	}

	private void addMeta(List<String> downList) {
		
		// 需要将当前元数据中的源元数据、目标元数据节点加入到下游
		QFilter qFilter = new QFilter("id", "=", id);
		DynamicObject dataCopy = QueryServiceHelper.queryOne("isc_data_copy", "source_schema,target_schema", new QFilter[] { qFilter });
		
		// Unlike IscTopologyConvertRule.addMeta, both ids are added with no check for a value
		// above 0.
		downList.add(TopologyUtil.combination("isc_metadata_schema", dataCopy.getLong("source_schema"), 1));
		downList.add(TopologyUtil.combination("isc_metadata_schema", dataCopy.getLong("target_schema"), 1));
		
		// 将元数据表的的元数据节点加入到下游
		String sql = " select fdata_table from t_iscb_data_copy_rm where fid = ?";
		Connection cn = TX.getConnection("ISCB", false);
		try {
			ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, Collections.singletonList(id),
					Collections.singletonList(Types.BIGINT));
			try {
				DataRow data = reader.read();
				while (data != null) {
					long fid = D.l(data.get("fdata_table"));
					downList.add(TopologyUtil.combination("isc_metadata_schema", fid, 1));
					data = reader.read();
				}
			} finally {
				DbUtil.close(reader);
			}
		} finally {
			DbUtil.close(cn, true);
		}
	}
}
