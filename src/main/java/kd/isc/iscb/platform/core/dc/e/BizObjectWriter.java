/*
 * Saves one row per call through the target connector's business actions, with that row's own
 * proxy user. A failed save throws from applyResponse for that row alone; nothing is held between
 * calls, so commit and rollback have nothing to do.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;

/**
 * Saves each row as an object of the target system through its business actions.
 */
public class BizObjectWriter extends AbstractWriter {

	public BizObjectWriter(DataCopyConsumer param) {
		super(param);
	}

	@Override
	public void write(Map<String, Object> data) {
		ConnectionWrapper cn = param.getTargetConnection();
		String entity = param.getTargetSchema().getString("full_name");
		// Unlike the batch writers, all configured actions are passed, not only the first.
		applyResponse(data, cn.getFactory().doBizAction(cn, entity, data, param.getTargetJudgeFields(),
				param.getTargetActions(), param.getTargetActionParams(), param.getProxyUser(data)));
	}

	@Override
	public void commit() {
		// each row is saved by its own action
	}

	@Override
	public boolean rollback(Throwable error) {
		// Nothing is buffered, so nothing is dropped or logged here.
		return false;
	}
}
