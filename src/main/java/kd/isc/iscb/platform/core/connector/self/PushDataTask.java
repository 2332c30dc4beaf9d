/*
 * Delivers one queued event. run opens a separate database connection. push parses the stored
 * JSON, forwards the rows through IerpDataPusher and then writes the outcome back to the queue
 * row. The status update runs after both success and failure, so each attempt records a state.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.sql.Connection;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 推送事件队列（T_ISCB_CON_EVT_QUE）中的一条事件数据，并把事件状态改为成功或失败。
 */
public class PushDataTask implements Task {

	private static final Log logger = LogFactory.getLog(PushDataTask.class);

	private final String id;
	private final String hub;
	private final String triggerId;
	private final String triggerType;
	private final String data;

	public PushDataTask(String id, String hub, String triggerId, String triggerType, String data) {
		this.id = id;
		this.hub = hub;
		this.triggerId = triggerId;
		this.triggerType = triggerType;
		this.data = data;
	}

	@Override
	public String getId() {
		return "PushDataTask_" + id;
	}

	@Override
	public void run() {
		// A separate connection is opened for this task and closed in finally.
		Connection cn = TX.__getAloneConnection("ISCB", false, null);
		try {
			push(cn, data, hub, triggerType, triggerId, id);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	@SuppressWarnings("unchecked")
	public static void push(Connection cn, String data, String hub, String triggerType, String triggerId, String id) {
		String state;
		String error = null;
		try {
			Object obj = Json.toObject(data);
			// The data may be a JSON array of rows or a single object; a single object is wrapped
			// as a one-row list.
			List<Map<String, Object>> rows = obj instanceof List ? (List<Map<String, Object>>) obj
					: Collections.singletonList((Map<String, Object>) obj);
			new IerpDataPusher().push(new SelfConnection(), hub, triggerType, triggerId, rows);
			state = "S";
		} catch (Exception e) {
			logger.warn("推送事件数据失败, id=" + id + ", trigger=" + triggerType + "/" + triggerId, e);
			// EventBindingUtil derives the failed state from the exception, and the exception text
			// is stored in ferror.
			state = EventBindingUtil.getFailedState(e);
			error = StringUtil.toString(e);
		}
		// State S with a null error marks success; the modified time is written in milliseconds.
		DbUtil.executeUpdate(cn, "UPDATE T_ISCB_CON_EVT_QUE SET fstate=?, ferror=?, fmodified_time=? WHERE fid=?",
				Arrays.<Object> asList(state, error, System.currentTimeMillis(), id),
				Arrays.<Integer> asList(Types.VARCHAR, Types.NCLOB, Types.BIGINT, Types.VARCHAR));
	}
}
