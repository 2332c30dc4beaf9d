/*
 * Copies the field named by the scheme's time stamp setting into "$ts", passed through D.t; a
 * missing or null field sets "$ts" to null rather than leaving it absent.
 */
package kd.isc.iscb.platform.core.dc.e.s;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.meta.DataCopyProvider;
import kd.isc.iscb.util.dt.D;

/**
 * Gives the row its time stamp as "$ts", read from the scheme's time stamp field.
 */
public class TimeStampDataDecorator implements SourceDataDecorator {

	@Override
	public void decorate(Map<String, Object> data, DataCopyProvider param) {
		Object ts = data.get(param.getSourceTsField());
		data.put("$ts", ts == null ? null : D.t(ts));
	}

	/**
	 * Registers no debugger line, so this step offers no breakpoint.
	 */
	@Override
	public void registerLine(DataCopyParam param) {
	}
}
