// Stand-in for the host's operation plug-in base: hooks run by OperationServiceHelper around an operation.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

	/** Inside the operation's transaction, after the data is written. */
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		// no work of its own; plug-ins override
	}

	/** After the operation's transaction is committed. */
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		// no work of its own; plug-ins override
	}
}
