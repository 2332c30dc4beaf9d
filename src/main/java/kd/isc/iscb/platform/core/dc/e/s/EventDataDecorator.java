/*
 * Adds the manual event set on a DataCopyParam to the source row under the key "#EVENT". Providers
 * of any other type, or a null event, leave the row untouched.
 */
package kd.isc.iscb.platform.core.dc.e.s;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.meta.DataCopyProvider;

public class EventDataDecorator implements SourceDataDecorator {

	@Override
	public void decorate(Map<String, Object> data, DataCopyProvider param) {
		if (param instanceof DataCopyParam) {
			DataCopyParam copyParam = (DataCopyParam) param;
			String event = copyParam.getManualEventForSrcData();
			if (event != null) {
				data.put("#EVENT", event);
			}
		}
	}

	/**
	 * This decorator registers no debugger line.
	 */
	@Override
	public void registerLine(DataCopyParam dataCopyParam) {
	}
}
