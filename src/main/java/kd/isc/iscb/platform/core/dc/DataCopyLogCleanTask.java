package kd.isc.iscb.platform.core.dc;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

/**
 * Scheduler entry point whose execute does no work.
 */
public class DataCopyLogCleanTask extends AbstractTask {
	public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
	}

}
