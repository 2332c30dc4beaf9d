/*
 * Base of the target writers: it holds the consumer settings and turns a connector Response into
 * the row's "$action", "$id" and "$error_message". A failed save both marks the row and throws, so
 * the caller sees the failure of that row. Subclasses write one row at a time or in batches
 * through BatchBuffer.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectWriter;

/**
 * A target writer. After a row is written it holds "$action" (what was done, a SaveDataType),
 * "$id" (the target id) and, when it failed, "$error_message".
 */
public abstract class AbstractWriter implements ObjectWriter<Map<String, Object>> {

	/**
	 * Settings of the running copy: target connection, schema, judge fields, actions and proxy
	 * user.
	 */
	protected final DataCopyConsumer param;

	protected AbstractWriter(DataCopyConsumer param) {
		this.param = param;
	}

	/**
	 * Puts a save result on the row; a failed save raises its message.
	 */
	static void applyResponse(Map<String, Object> data, Response r) {
		// A missing response marks the row UNKNOWN without failing it.
		if (r == null) {
			data.put("$action", SaveDataType.UNKNOWN);
			return;
		}
		// The target id is kept even when the save failed.
		if (r.getId() != null) {
			data.put("$id", r.getId());
		}
		// An error message alone counts as a failure, whatever type the response gives; a FAILED
		// type without a message gets the generic text.
		if (r.getType() == SaveDataType.FAILED || r.getErrorMessage() != null) {
			String message = r.getErrorMessage() != null ? r.getErrorMessage()
					: ResManager.loadKDString("目标系统保存失败。", "AbstractWriter_0", "isc-iscb-platform-core", new Object[0]);
			data.put("$action", SaveDataType.FAILED);
			data.put("$error_message", message);
			throw new IscBizException(message);
		}
		// A successful response without a type is recorded as UNKNOWN.
		data.put("$action", r.getType() == null ? SaveDataType.UNKNOWN : r.getType());
	}

	/**
	 * Batch actions take one action: the first one configured, or "save" when none is.
	 */
	static String getAction(List<String> actions) {
		return actions.isEmpty() ? "save" : actions.get(0);
	}
}
