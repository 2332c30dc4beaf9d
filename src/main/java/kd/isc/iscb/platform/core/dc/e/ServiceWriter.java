/*
 * Passes each row to ServiceUtil.callService with the target schema and the row's proxy user, and
 * stores whatever the service returns in the row under $result. The row's $action is always
 * UNKNOWN, and commit and rollback do nothing.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.util.connector.SaveDataType;

/**
 * Calls the target service once per row, the row being the service's input.
 */
public class ServiceWriter extends AbstractWriter {

	public ServiceWriter(DataCopyConsumer param) {
		super(param);
	}

	@Override
	public void write(Map<String, Object> data) {
		Object result = ServiceUtil.callService(param.getTargetConnection(), param.getTargetSchema(), data,
				param.getProxyUser(data));
		data.put("$result", result);
		data.put("$action", SaveDataType.UNKNOWN);
	}

	@Override
	public void commit() {
		// each call stands alone
	}

	@Override
	public boolean rollback(Throwable error) {
		return false;
	}
}
