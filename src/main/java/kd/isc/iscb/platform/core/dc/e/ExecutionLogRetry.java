/*
 * Loads the execution that the failed log belongs to, fetches that execution's trigger, and parses
 * the source row that the log keeps as JSON. It then runs a DataCopyRunner over that row with a
 * collector that only records errors, keeping the last one. After the run any recorded error is
 * thrown, so redoneLog is called only when no collected row failed.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.cache.data.DataCopyTrigger;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * Copies the source row kept by a failed row log again, through the same trigger; the log turns
 * S when the row now gets through.
 */
public class ExecutionLogRetry {

	public static void execute(DynamicObject log) {
		DynamicObject execution = BusinessDataServiceHelper.loadSingle(D.l(log.get("data_copy_execution_id")),
				"isc_data_copy_execution");
		DynamicObject trigger = DataCopyTrigger.get(D.l(execution.get("data_copy_trigger_id")));
		Object src = Json.toObject(log.getString("source_data_tag"));
		DataCopyParam param = new DataCopyParam(trigger, null, null, null, src);
		// One-slot array, so the anonymous collector can hand the error back to this method.
		final Throwable[] error = new Throwable[1];
		new DataCopyRunner(param, new DataCopyRunner.Collector() {
			@Override
			public void collect(Map<String, Object> s, Map<String, Object> tar, SaveDataType action, Throwable err) {
				if (err != null) {
					error[0] = err;
				}
			}
		}).run();
		if (error[0] != null) {
			throw D.e(error[0]);
		}
		DataCopyTask.redoneLog(log);
	}
}
