/*
 * An operation plug-in that clears the whole CacheableObjectManager cache after each operation
 * transaction, so saved records are reloaded on the next lookup. Clearing is gated per thread by
 * an import flag that beginImporting and endImporting set.
 */
package kd.isc.iscb.platform.core.cache;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.isc.iscb.util.dt.D;

public class CacheableObjectSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		if (!D.x(isImporting.get())) {
			CacheableObjectManager.clearCache();
		}
	}

	public static void beginImporting() {
		isImporting.set(Boolean.TRUE);
	}

	public static void endImporting() {
		isImporting.set(Boolean.FALSE);
		// Performs the single clear that was held back while importing.
		CacheableObjectManager.clearCache();
	}

	private static final ThreadLocal<Boolean> isImporting = new ThreadLocal<Boolean>();
}
