/*
 * Holds one account's license groups and, for fast lookup, every connection's license entry by id.
 * GroupInfo.addConnection fills both: it keeps the entry in its own group and registers it here
 * through putConnection.
 */
package kd.isc.iscb.platform.core.license.n;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一个账套的连接许可：按分类分组。
 */
public class AccountInfo {

	private final TenantInfo tenant;
	private final String accountId;
	private final String accountName;
	/**
	 * Insertion order is kept, so toString lists groups in the order they were created.
	 */
	private final Map<GroupCategory, GroupInfo> groups = new LinkedHashMap<GroupCategory, GroupInfo>();
	private final Map<Long, ConnectionInfo> connections = new HashMap<Long, ConnectionInfo>();

	AccountInfo(TenantInfo tenant, String accountId, String accountName) {
		this.tenant = tenant;
		this.accountId = accountId;
		this.accountName = accountName;
	}

	public String getAccountId() {
		return accountId;
	}

	public TenantInfo getTenant() {
		return tenant;
	}

	public GroupInfo getOrCreateGroup(String type, boolean isMQ) {
		// Connections whose type, MQ flag and account map to the same category share one group and
		// one budget.
		GroupCategory category = GroupCategory.getCategory(type, isMQ, accountId);
		GroupInfo group = groups.get(category);
		if (group == null) {
			group = new GroupInfo(this, category);
			groups.put(category, group);
		}
		return group;
	}

	public Map<GroupCategory, GroupInfo> getGroups() {
		return groups;
	}

	void putConnection(long id, ConnectionInfo info) {
		connections.put(id, info);
	}

	public boolean containsConnection(long id) {
		return connections.containsKey(id);
	}

	/**
	 * 许可表中没有的连接（例如刚新建的）视为没有许可。
	 */
	public ConnectionInfo getConnectionInfo(long id) {
		ConnectionInfo info = connections.get(id);
		// The fallback entry is built on every call and not stored, so containsConnection stays
		// false for that id.
		return info != null ? info : new ConnectionInfo(id, null, null, null, null, 0, ConnectionInfo.NO);
	}

	@Override
	public String toString() {
		return accountId + "(" + accountName + "): " + groups.values();
	}
}
