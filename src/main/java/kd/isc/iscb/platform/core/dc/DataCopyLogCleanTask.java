package kd.isc.iscb.platform.core.dc;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.isc.iscb.platform.core.dc.log.CleanRequestManager;
import kd.isc.iscb.platform.core.dc.log.LogCleanJobProcessor;
import kd.isc.iscb.util.misc.Json;

/**
 * Host scheduler entry point: cleans the logs with the keep days of the scheduled clean.
 */
public class DataCopyLogCleanTask extends AbstractTask {
	public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
		LogCleanJobProcessor.processCleanJob(CleanRequestManager.buildTimeJobCleanRequest(), new AtomicInteger(),
				new AtomicInteger(), new AtomicInteger(), Json.toString(params));
	}

}
