/*
 * Node for an API that publishes one resource. The constructor fixes the table, the reference
 * field and the target entity, and getDownStreamList passes them to refList. getUpStreamList
 * always returns a new empty list.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * 发布资源的API节点：没有上游，下游为它发布的资源（API上的引用字段）。
 */
abstract class ApiTopology extends AbstractIscTopology {

	private final String entity;
	private final String field;
	private final String refEntity;
	/**
	 * When true the target's enable field is looked up, otherwise the entry records 1.
	 */
	private final boolean withEnable;

	ApiTopology(long id, String entity, String field, String refEntity, boolean withEnable) {
		super(id);
		this.entity = entity;
		this.field = field;
		this.refEntity = refEntity;
		this.withEnable = withEnable;
	}

	@Override
	public List<String> getUpStreamList() {
		return new ArrayList<String>();
	}

	@Override
	public List<String> getDownStreamList() {
		return refList(entity, field, refEntity, withEnable);
	}
}
