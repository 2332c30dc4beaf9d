/*
 * Writes bill events into the queue table, pushes queued events to their triggers and records each
 * outcome, prunes old queue rows, and maintains the trigger bindings that EventBindingCache reads.
 * An event enters through saveEventArgs as C or F. pushAll later takes the C and R rows oldest
 * first, hands each row's JSON data to IerpDataPusher, and rewrites its state, error and modified
 * time. removeLog deletes by fmodified_time, so a row's age counts from its last state change.
 * attachEvents and detachEvents change the bindings and clear the binding cache so later lookups
 * see the change.
 */
package kd.isc.iscb.util.connector;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLTransientException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.self.IerpDataPusher;
import kd.isc.iscb.platform.core.connector.self.SelfConnection;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * The event queue of this platform's bill events (T_ISCB_CON_EVT_QUE) and the bindings of
 * triggers to bill events (T_ISCB_CON_EVT_BINDING).
 * <p>
 * Queue states: C new, R failed for a passing reason and pushed again, S pushed, F failed, N
 * left out by the trigger's filters. Times are epoch milliseconds.
 */
public class EventBindingUtil {

	public enum TriggerType {
		DataCopyTrigger, ServiceFlowTrigger, APITrigger;

		/**
		 * The type of that name; null for an unknown name.
		 */
		public static TriggerType get(String name) {
			// Matches exact, case-sensitive names as attachEvents stores them in ftrigger_type; a
			// null name matches nothing.
			for (TriggerType t : values()) {
				if (t.name().equals(name)) {
					return t;
				}
			}
			return null;
		}
	}

	private static final Log log = LogFactory.getLog(EventBindingUtil.class);

	private static final String INSERT_SQL = "INSERT INTO T_ISCB_CON_EVT_QUE (fid, fentity, fevent, fboid, fisc_hub, ftrigger_type, ftrigger_id, fstate, fdata, ferror, fcreated_time, fmodified_time) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";

	/**
	 * Holds one SQL type per placeholder of INSERT_SQL, in the same order: data and error are
	 * NCLOB and the two times are BIGINT.
	 */
	private static final List<Integer> INSERT_TYPES = Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
			Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.NCLOB, Types.NCLOB, Types.BIGINT, Types.BIGINT);

	/**
	 * Queues an event: state C, or F when there is an error. Gives the new row's id.
	 */
	public static String saveEventArgs(Connection cn, String entity, String event, String boid, String iscHub, String triggerType,
			String triggerId, String data, String error) {
		// The id is a generated long kept as text, because fid is bound as VARCHAR.
		String id = String.valueOf(IDService.get().genLongId());
		insert(cn, id, entity, event, boid, iscHub, triggerType, triggerId, error == null ? "C" : "F", data, error);
		return id;
	}

	/**
	 * Records an event in the given state.
	 */
	public static void saveEventArgs(Connection cn, String entity, String event, String boid, String iscHub, String triggerType,
			String triggerId, String data, String error, String state) {
		// Unlike the overload above, the caller picks the state and gets no id back.
		insert(cn, String.valueOf(IDService.get().genLongId()), entity, event, boid, iscHub, triggerType, triggerId, state, data, error);
	}

	public static void saveEventArgs(Connection cn, EventData e) {
		EventBindingCache.EventArgs args = e.getArgs();
		saveEventArgs(cn, e.getEntity(), e.getEvent(), e.getBoid(), args.getIscHub(), args.getTriggerType(), args.getTriggerId(), e.getData(),
				e.getError(), e.getState());
	}

	private static void insert(Connection cn, String id, String entity, String event, String boid, String iscHub, String triggerType,
			String triggerId, String state, String data, String error) {
		// The created and modified times start equal.
		long now = System.currentTimeMillis();
		DbUtil.executeUpdate(cn, INSERT_SQL,
				Arrays.asList(id, entity, event, boid, iscHub, triggerType, triggerId, state, data, error, now, now), INSERT_TYPES);
	}

	/**
	 * R when the error looks passing (a broken connection, a time-out), else F.
	 */
	public static String getFailedState(Exception e) {
		// Walks the cause chain, and a throwable that is its own cause ends the walk. E.g. an
		// SQLException caused by a SocketTimeoutException, which is an IOException, gives R.
		for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
			if (t instanceof IOException || t instanceof SQLTransientException || t instanceof TimeoutException) {
				return "R";
			}
		}
		return "F";
	}

	/**
	 * Pushes every queued event in state C or R, oldest first, and records the outcome through
	 * cnForUpdate. account is "account,tenant", for the log.
	 */
	@SuppressWarnings("unchecked")
	public static void pushAll(Connection cnForSelect, String account, IerpDataPusher pusher, Connection cnForUpdate) {
		ObjectReader<DataRow> reader = DbUtil.executeQuery(cnForSelect,
				"SELECT fid, fisc_hub, ftrigger_type, ftrigger_id, fdata FROM T_ISCB_CON_EVT_QUE WHERE fstate IN ('C','R') ORDER BY fcreated_time",
				Collections.emptyList(), Collections.emptyList());
		try {
			// Each event is pushed and its outcome written before the next row is read, so one
			// failure leaves the other events untouched; R rows are taken again on the next run.
			for (DataRow row = reader.read(); row != null; row = reader.read()) {
				String id = D.s(row.get("fid"));
				String state = "S";
				String error = null;
				try {
					Object data = Json.toObject(D.s(row.get("fdata")));
					// The stored data is either a JSON list of row maps or a single map, which is
					// wrapped as a one-element list.
					List<Map<String, Object>> rows = data instanceof List ? (List<Map<String, Object>>) data
							: Collections.singletonList((Map<String, Object>) data);
					pusher.push(new SelfConnection(), D.s(row.get("fisc_hub")), D.s(row.get("ftrigger_type")), D.s(row.get("ftrigger_id")), rows);
				} catch (Exception e) {
					log.warn("isc_event_log: push failed, account=" + account + ", event=" + id, e);
					state = getFailedState(e);
					error = StringUtil.toString(e);
				}
				// Runs for success and failure alike: S with a null error, or the state from
				// getFailedState with the exception's text.
				DbUtil.executeUpdate(cnForUpdate, "UPDATE T_ISCB_CON_EVT_QUE SET fstate=?, ferror=?, fmodified_time=? WHERE fid=?",
						Arrays.asList(state, error, System.currentTimeMillis(), id), Arrays.asList(Types.VARCHAR, Types.NCLOB, Types.BIGINT, Types.VARCHAR));
			}
		} finally {
			// Closes the reader even when a push or an update throws.
			DbUtil.close(reader);
		}
	}

	/**
	 * Deletes the events last changed more than keepDays ago, of the given state or of every state
	 * when it is null. Gives the number deleted.
	 */
	public static int removeLog(Connection cn, int keepDays, String state) {
		// The L suffix keeps the product in long: 30 days is 2,592,000,000 ms, beyond the int
		// range, and keepDays 7 gives 604,800,000 ms before now.
		long before = System.currentTimeMillis() - keepDays * 86400000L;
		if (state == null) {
			return DbUtil.executeUpdate(cn, "DELETE FROM T_ISCB_CON_EVT_QUE WHERE fmodified_time < ?", Collections.singletonList(before),
					Collections.singletonList(Types.BIGINT));
		}
		return DbUtil.executeUpdate(cn, "DELETE FROM T_ISCB_CON_EVT_QUE WHERE fmodified_time < ? AND fstate = ?", Arrays.asList(before, state),
				Arrays.asList(Types.BIGINT, Types.VARCHAR));
	}

	/**
	 * Deletes the pushed events (state S, the "success" result) last changed more than keepDays
	 * ago.
	 */
	public static int removeSelfSuccessLog(Connection cn, int keepDays, String result) {
		return removeLog(cn, keepDays, "S");
	}

	/**
	 * Binds a trigger to events of an entity of this platform: an operation named in events on the
	 * entity then queues the bill's data for the trigger. A binding of the same trigger and entity
	 * is replaced.
	 */
	public static void attachEvents(Connection cn, String iscHub, TriggerType type, long triggerId, String entity, String[] events,
			Map<String, Object> requires) {
		// Deleting first makes this a replace per hub, trigger type, trigger id and entity; both
		// steps clear the cache, so the next find reloads.
		detachEvents(cn, iscHub, type, triggerId, entity);
		// Events are joined by commas, which EventBindingCache splits again. requires is stored as
		// JSON text, and null means the whole bill.
		DbUtil.executeUpdate(cn,
				"INSERT INTO T_ISCB_CON_EVT_BINDING (fid, fisc_hub, ftrigger_type, ftrigger_id, fentity, fevents, frequires_tag) VALUES (?,?,?,?,?,?,?)",
				Arrays.asList(IDService.get().genLongId(), iscHub, type.name(), String.valueOf(triggerId), entity, String.join(",", events),
						requires == null ? null : Json.toString(requires)),
				Arrays.asList(Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.NCLOB));
		EventBindingCache.clear();
	}

	public static void detachEvents(Connection cn, String iscHub, TriggerType type, long triggerId, String entity) {
		DbUtil.executeUpdate(cn, "DELETE FROM T_ISCB_CON_EVT_BINDING WHERE fisc_hub = ? AND ftrigger_type = ? AND ftrigger_id = ? AND fentity = ?",
				Arrays.asList(iscHub, type.name(), String.valueOf(triggerId), entity),
				Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR));
		// Clears the cache for every account, not only the affected one.
		EventBindingCache.clear();
	}
}
