/*
 * For each row, builds a new script context and evaluates the target data script in it. The
 * context holds the target connection as $tar, a $tar_service function with no proxy user, a self
 * connection as $this, the filter parameters, and the row as tar. The script's result becomes the
 * row's $action. createContext and toAction are package-visible static helpers.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.self.SelfConnection;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.dt.D;

/**
 * Runs the target script for each row. The script sees the row as "tar" and may return what it
 * did (INSERT, UPDATE, NOP ...).
 */
public class TargetScriptWriter extends AbstractWriter {

	public TargetScriptWriter(DataCopyConsumer param) {
		super(param);
	}

	@Override
	public void write(Map<String, Object> data) {
		Map<String, Object> ctx = createContext(param);
		ctx.put("tar", data);
		data.put("$action", toAction(param.getTargetDataScript().eval(ctx)));
	}

	static Map<String, Object> createContext(DataCopyConsumer param) {
		Map<String, Object> ctx = new HashMap<String, Object>();
		ConnectionWrapper cn = param.getTargetConnection();
		ctx.put("$tar", cn);
		ctx.put("$tar_service", new ServiceInvoker(cn, null));
		ctx.put("$this", new SelfConnection());
		ctx.put("params", param.getFilterParams());
		return ctx;
	}

	static SaveDataType toAction(Object result) {
		if (result instanceof SaveDataType) {
			return (SaveDataType) result;
		}
		// Any other result is turned into text and matched to a SaveDataType name ignoring case,
		// e.g. "insert" gives INSERT; null or an unknown name gives UNKNOWN.
		String name = D.s(result);
		if (name != null) {
			for (SaveDataType t : SaveDataType.values()) {
				if (t.name().equalsIgnoreCase(name)) {
					return t;
				}
			}
		}
		return SaveDataType.UNKNOWN;
	}

	@Override
	public void commit() {
		// the script saves each row itself
	}

	@Override
	public boolean rollback(Throwable error) {
		return false;
	}
}
