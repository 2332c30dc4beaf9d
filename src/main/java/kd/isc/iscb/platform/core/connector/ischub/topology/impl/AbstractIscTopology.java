/*
 * Base for topology nodes keyed by the resource's primary key. Subclasses build their lists from
 * refList, which follows one reference field, and from resourceUsers, which collects the service
 * flows and script APIs that reference this node.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.ischub.topology.ISCEventTopology;
import kd.isc.iscb.platform.core.connector.ischub.topology.TopologyUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 拓扑节点的基类：id为节点资源的主键。
 */
public abstract class AbstractIscTopology implements ISCEventTopology {

	protected long id;

	public AbstractIscTopology(long id) {
		this.id = id;
	}

	/**
	 * 本资源的引用字段所指的资源；没有引用时为空列表。启用状态取被引用资源的enable，withEnable为false时为1。
	 */
	protected List<String> refList(String entity, String field, String refEntity, boolean withEnable) {
		// Capacity 1 because a single reference field yields at most one entry.
		List<String> list = new ArrayList<String>(1);
		DynamicObject obj = QueryServiceHelper.queryOne(entity, field, new QFilter[] { new QFilter("id", "=", id) });
		// A missing row and a reference of 0 or less both give an empty list.
		long refId = obj == null ? 0 : D.l(obj.get(field));
		if (refId > 0) {
			Object enable = 1;
			if (withEnable) {
				// A referenced row that no longer exists yields enable 0 through formatEnable.
				enable = TopologyUtil.formatEnable(QueryServiceHelper.queryOne(refEntity, "enable", new QFilter[] { new QFilter("id", "=", refId) }));
			}
			list.add(TopologyUtil.combination(refEntity, refId, enable));
		}
		return list;
	}

	/**
	 * 服务流程和脚本API中使用本资源的。
	 */
	protected List<String> resourceUsers(String entity) {
		List<String> list = new ArrayList<String>();
		// Service flows are listed before script APIs.
		TopologyUtil.addFlowIDList(list, entity, id);
		TopologyUtil.addScriptApiIDList(list, entity, id);
		return list;
	}
}
