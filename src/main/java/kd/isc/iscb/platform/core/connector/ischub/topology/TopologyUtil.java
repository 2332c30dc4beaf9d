/*
 * Shared helpers for topology nodes, using constant names taken from Const. combination builds
 * each entry, and formatEnable and getLinkState reduce states to 1 or 0. addResourceUsers finds
 * the service flows and script APIs whose resources entry points at a given entity and ID.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;

/**
 * 拓扑节点的公共查询。
 */
public class TopologyUtil implements Const {

	/**
	 * 拓扑节点：“实体标识,ID,启用状态”。
	 */
	public static String combination(String entity, long id, Object enable) {
		// For example, entity isc_service_flow, id 42 and enable 1 give those three values joined
		// by COMMA.
		return entity + COMMA + id + COMMA + enable;
	}

	/**
	 * 启用为1，否则为0。
	 */
	public static int formatEnable(DynamicObject obj) {
		// A missing object counts as disabled.
		return obj != null && D.x(obj.get(ENABLE)) ? 1 : 0;
	}

	/**
	 * 数据源的状态取其系统连接的状态：连接正常（S）为1，否则为0。
	 */
	public static int getLinkState(long dataSourceId) {
		DynamicObject ds = QueryServiceHelper.queryOne(ISC_DATA_SOURCE, "dblink.state", new QFilter[] { new QFilter(ID, "=", dataSourceId) });
		// A missing data source row, or any link state other than S, gives 0.
		return ds != null && "S".equals(ds.getString("dblink.state")) ? 1 : 0;
	}

	/**
	 * 把资源中引用了该资源的服务流程加入列表。
	 */
	public static void addFlowIDList(List<String> list, String entity, long id) {
		addResourceUsers(list, ISC_SERVICE_FLOW, entity, id);
	}

	/**
	 * 把资源中引用了该资源的脚本API加入列表。
	 */
	public static void addScriptApiIDList(List<String> list, String entity, long id) {
		addResourceUsers(list, ISC_APIC_SCRIPT, entity, id);
	}

	private static void addResourceUsers(List<String> list, String user, String entity, long id) {
		QFilter filter = new QFilter(RESOURCES + "." + RES_CATEGORY, "=", entity).and(new QFilter(RESOURCES + "." + RES_REF, "=", id));
		// The query can return the same user more than once, so repeated IDs are skipped and the
		// first row decides the enable value.
		List<Long> seen = new ArrayList<Long>();
		for (DynamicObject o : QueryServiceHelper.query(user, "id,enable", new QFilter[] { filter })) {
			long userId = o.getLong(ID);
			if (!seen.contains(userId)) {
				seen.add(userId);
				list.add(combination(user, userId, formatEnable(o)));
			}
		}
	}

	/**
	 * 数据源下的集成对象。
	 */
	public static List<String> getEvcMeta(String entity, long id) {
		List<String> list = new ArrayList<String>();
		for (DynamicObject o : QueryServiceHelper.query(ISC_METADATA_SCHEMA, ID, new QFilter[] { new QFilter("group", "=", id) })) {
			// Schemas are always recorded as enabled, and their enable field is not read.
			list.add(combination(ISC_METADATA_SCHEMA, o.getLong(ID), 1));
		}
		return list;
	}
}
