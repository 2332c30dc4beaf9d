/*
 * Sends batches of 500 rows by default to the target script, with the rows under "list" in a fresh
 * script context.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.util.connector.SaveDataType;

/**
 * Runs the target script once per batch, the rows being "list". Rows the script leaves without
 * "$action" get what it returned.
 */
public class DataBatchScriptWriter extends BatchBuffer {

	public DataBatchScriptWriter(DataCopyConsumer param) {
		super(param, 500);
	}

	@Override
	protected void writeBatch(List<Map<String, Object>> batch) {
		Map<String, Object> ctx = TargetScriptWriter.createContext(param);
		ctx.put("list", batch);
		// The script's return value is turned into one action for the whole batch.
		SaveDataType action = TargetScriptWriter.toAction(param.getTargetDataScript().eval(ctx));
		for (Map<String, Object> row : batch) {
			// Rows the script already marked keep their own action.
			row.putIfAbsent("$action", action);
		}
	}
}
