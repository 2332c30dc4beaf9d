/*
 * Lifecycle: init with the input, execute from the runner's threads, then dispose. Implementations
 * come from StrategyFactory.
 */
package kd.isc.iscb.platform.core.datacomp.strategy;

import kd.isc.iscb.platform.core.datacomp.DataCompInput;
import kd.isc.iscb.platform.core.datacomp.DataCompRunner;

/**
 * One way of comparing source and target. execute is called by the runner's threads together.
 */
public interface CompStrategy {

	void init(DataCompInput input);

	void execute(DataCompRunner runner);

	void dispose();
}
