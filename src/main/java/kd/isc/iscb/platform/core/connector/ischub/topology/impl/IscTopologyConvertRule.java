/*
 * Builds the neighbour lists for one value conversion rule identified by the inherited id.
 * getUpStreamList gathers service flows, data copy schemes whose mappings use this rule, and APIs
 * bound to it. getDownStreamList gathers the source and target metadata schemas, the trigger and
 * the data copy scheme referenced by the rule record. Each entry is built with
 * TopologyUtil.combination from an entity name, an id and an enable value. Each lookup is a
 * separate query, so one call to getDownStreamList reads the rule record three times.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology.impl;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.ischub.topology.Const;
import kd.isc.iscb.platform.core.connector.ischub.topology.TopologyUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;

public class IscTopologyConvertRule extends AbstractIscTopology implements Const {

	public IscTopologyConvertRule(long id) {
		super(id);
	}

	@Override
	public List<String> getUpStreamList() {
		List<String> upList = new ArrayList<>();
		
		TopologyUtil.addFlowIDList(upList, ISC_VALUE_CONVER_RULE, id);	// 服务编排表
		addDataCopyIDList(upList);	// 传输方案表
		queryUpApi(upList); // API

		return upList;
	}

	private void queryUpApi(List<String> upList) {
		QFilter qFilter = new QFilter("value_conver_rule.id", "=", id);
		// Finds the APIs whose value_conver_rule reference points at this rule; the enable field
		// is passed through as read.
		DynamicObjectCollection collection = QueryServiceHelper.query("isc_apic_by_vc", "id,enable", new QFilter[] { qFilter });

		for (DynamicObject api : collection) {
			upList.add(TopologyUtil.combination("isc_apic_by_vc", api.getLong("id"),api.get(ENABLE)));
		}
	}
	
	/**
	 * Uses plain SQL on the ISCB connection instead of the ORM to read the mapping table. The
	 * reader is closed in the inner finally and the connection in the outer one.
	 */
	public void addDataCopyIDList(List<String> upList) {
		
		String sql = "SELECT fid FROM t_iscb_data_copy_mapping WHERE fvalue_conver_rule = ?";
		Connection cn = TX.getConnection("ISCB", false);
		try {
			ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, Collections.singletonList(id), Collections.singletonList(Types.BIGINT));
			// A scheme with several mapping rows using this rule would otherwise appear several
			// times; the set keeps one entry per fid. HashSet order is not defined, so the order
			// of these entries may vary.
			Set<Long> set = new HashSet<Long>();
			try {
				DataRow data = reader.read();
				while (data != null) {
					long fid = D.l(data.get("fid"));
					set.add(fid);
					data = reader.read();
				}
			} finally {
				DbUtil.close(reader);
			}
			for (Long l : set) {
				// Data copy schemes are always recorded with enable 1 here.
				upList.add(TopologyUtil.combination("isc_data_copy", l.longValue(), 1));
			}
		} finally {
			DbUtil.close(cn, true);
		}
		
	}

	@Override
	public List<String> getDownStreamList() {
		List<String> downList = new ArrayList<>();
		
		addMeta(downList);//  基础元数据
		addTrigger(downList);//触发方案
		addSchema(downList);//传输方案
		
		return downList;
	}
	
	private void addSchema(List<String> downList) {
		QFilter qFilter = new QFilter("id", "=", id);
		DynamicObject converRule = QueryServiceHelper.queryOne(
				"isc_value_conver_rule", "data_copy_schema", new QFilter[] { qFilter });
		
		// queryOne is assumed to find the rule; a reference of 0 or less is treated as no link and
		// nothing is added.
		if (converRule.getLong("data_copy_schema") > 0) {
			QFilter q = new QFilter("id", "=", converRule.getLong("data_copy_schema"));
			DynamicObject schema = QueryServiceHelper.queryOne("isc_data_copy", "id", new QFilter[] { q });
			downList.add(TopologyUtil.combination("isc_data_copy", schema.getLong("id"), 1));
		}	
	}
	
	private void addTrigger(List<String> downList) {
		
		QFilter qFilter = new QFilter("id", "=", id);
		DynamicObject converRule = QueryServiceHelper.queryOne(
				"isc_value_conver_rule", "data_copy_trigger", new QFilter[] { qFilter });
		
		// Same pattern as addSchema, but the trigger's own enable flag is formatted by
		// TopologyUtil.formatEnable.
		if (converRule.getLong("data_copy_trigger") > 0) {
			QFilter q = new QFilter("id", "=", converRule.getLong("data_copy_trigger"));
			DynamicObject trigger = QueryServiceHelper.queryOne("isc_data_copy_trigger", "id,enable",
					new QFilter[] { q });
			downList.add(TopologyUtil.combination("isc_data_copy_trigger", trigger.getLong("id"),
					TopologyUtil.formatEnable(trigger)));
		}	
	}

	private void addMeta(List<String> downList) {
		
		// 源系统schema,源实体
		// 目标系统schema,目标实体
		QFilter qFilter = new QFilter("id", "=", id);
		DynamicObject converRule = QueryServiceHelper.queryOne(
				"isc_value_conver_rule", "source_data_schema,target_data_schema", new QFilter[] { qFilter });
		
		// Source and target are checked separately, so a rule with only one schema set adds a
		// single node.
		if (converRule.getLong("source_data_schema") > 0) {
			downList.add(TopologyUtil.combination("isc_metadata_schema", converRule.getLong("source_data_schema"), 1));
		}
		if (converRule.getLong("target_data_schema") > 0) {
			downList.add(TopologyUtil.combination("isc_metadata_schema", converRule.getLong("target_data_schema"), 1));
		}
	}

}
