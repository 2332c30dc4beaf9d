/*
 * Caches every row of T_ISCB_CON_EVT_BINDING per account id, grouped by entity, and answers which
 * triggers are bound to an operation on an entity. The first find for an account reads the table
 * through load, and later finds use the stored map. clear drops every account, so the next find
 * reads the table again; EventBindingUtil calls it after each attach or detach.
 */
package kd.isc.iscb.util.connector;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.tx.TX;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * The trigger bindings of bill events (T_ISCB_CON_EVT_BINDING), read once per account and kept
 * until a binding changes.
 */
public class EventBindingCache {

	/**
	 * One trigger bound to an entity's events, and the fields it wants of the bill.
	 */
	public static class EventArgs {
		private final String iscHub;
		private final String triggerType;
		private final String triggerId;
		private final String[] events;
		/**
		 * Parsed from the frequires_tag JSON; the constructor keeps this map and the events array
		 * as given, without copying them.
		 */
		private final Map<String, Object> requiredFields;

		EventArgs(String iscHub, String triggerType, String triggerId, String[] events, Map<String, Object> requiredFields) {
			this.iscHub = iscHub;
			this.triggerType = triggerType;
			this.triggerId = triggerId;
			this.events = events;
			this.requiredFields = requiredFields;
		}

		public String getIscHub() {
			return iscHub;
		}

		public String getTriggerType() {
			return triggerType;
		}

		public String getTriggerId() {
			return triggerId;
		}

		/**
		 * Null when the trigger wants the whole bill.
		 */
		public Map<String, Object> getRequiredFields() {
			return requiredFields;
		}

		@Override
		public String toString() {
			return triggerType + ":" + triggerId;
		}
	}

	/**
	 * account -> entity -> bindings
	 */
	private static final ConcurrentHashMap<String, Map<String, List<EventArgs>>> cache = new ConcurrentHashMap<>();

	/**
	 * The triggers bound to the operation on the entity, an empty list when there are none.
	 */
	public static List<EventArgs> find(String accountId, String entity, String operation) {
		// computeIfAbsent runs load at most once per account until clear, and stores the map only
		// after load has fully built it.
		List<EventArgs> all = cache.computeIfAbsent(accountId, k -> load()).get(entity);
		if (all == null) {
			return Collections.emptyList();
		}
		List<EventArgs> list = new ArrayList<>(all.size());
		for (EventArgs args : all) {
			for (String e : args.events) {
				// Events are stored comma-joined, so each is trimmed and compared without regard
				// to case: "save, Submit" matches operation "SUBMIT". The break keeps a binding
				// from being added twice when it names the operation twice.
				if (e.trim().equalsIgnoreCase(operation)) {
					list.add(args);
					break;
				}
			}
		}
		return list;
	}

	static void clear() {
		cache.clear();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, List<EventArgs>> load() {
		Connection cn = TX.getConnection("ISCB", true);
		try {
			Map<String, List<EventArgs>> map = new HashMap<>();
			for (DataRow row : DbUtil.executeList(cn, "SELECT fisc_hub, ftrigger_type, ftrigger_id, fentity, fevents, frequires_tag FROM T_ISCB_CON_EVT_BINDING",
					Collections.emptyList(), Collections.emptyList())) {
				// A null frequires_tag leaves requiredFields null, meaning the whole bill. A null
				// fevents gives no events, so that binding never matches.
				String requires = D.s(row.get("frequires_tag"));
				EventArgs args = new EventArgs(D.s(row.get("fisc_hub")), D.s(row.get("ftrigger_type")), D.s(row.get("ftrigger_id")),
						D.s(row.get("fevents")) == null ? new String[0] : D.s(row.get("fevents")).split(","),
						requires == null ? null : (Map<String, Object>) Json.toObject(requires));
				map.computeIfAbsent(D.s(row.get("fentity")), k -> new ArrayList<>()).add(args);
			}
			return map;
		} finally {
			DbUtil.close(cn);
		}
	}
}
