/*
 * Base for leaf resources. The entity given at construction is the category looked up in the
 * resources of service flows and script APIs, and the downstream is always a new empty list.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * 只被使用的资源节点：上游为使用它的服务流程和脚本API，没有下游。
 */
abstract class UsedResourceTopology extends AbstractIscTopology {

	private final String entity;

	UsedResourceTopology(long id, String entity) {
		super(id);
		this.entity = entity;
	}

	@Override
	public List<String> getUpStreamList() {
		return resourceUsers(entity);
	}

	@Override
	public List<String> getDownStreamList() {
		return new ArrayList<String>();
	}
}
