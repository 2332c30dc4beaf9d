/*
 * Sends each row to the target system's data handler through the connection's factory, with the
 * judge fields and the row's proxy user, and passes the reply to applyResponse with the row.
 * Commit does nothing, and rollback undoes nothing and always returns false.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;

/**
 * Hands each row to the target data handler class of the target system.
 */
public class DataHandlerWriter extends AbstractWriter {

	public DataHandlerWriter(DataCopyConsumer param) {
		super(param);
	}

	@Override
	public void write(Map<String, Object> data) {
		ConnectionWrapper cn = param.getTargetConnection();
		applyResponse(data, cn.getFactory().callDataHandler(cn, param.getTargetDataHandler(), data,
				param.getTargetJudgeFields(), param.getProxyUser(data)));
	}

	@Override
	public void commit() {
		// the handler saves each row itself
	}

	@Override
	public boolean rollback(Throwable error) {
		return false;
	}
}
