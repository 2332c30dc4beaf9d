/*
 * FlowRuntime fires ON_SUSPENED when a node fails, ON_COMPLETED when no execution remains, and
 * ON_TERMINATED from terminate(). Listeners run synchronously on the caller's thread.
 */
package kd.isc.iscb.util.flow.core;

/**
 * Events a flow runtime raises when it ends or stops; listeners are bound to the flow through
 * FlowBuilder.addListener.
 */
public enum Event {
	ON_COMPLETED, ON_SUSPENED, ON_TERMINATED;

	public interface Listener {
		/**
		 * @param e the execution that ended the flow, failed, or was open when it was terminated
		 * @param error the failure for ON_SUSPENED, otherwise null
		 */
		void handle(Event event, Execution e, Throwable error);
	}
}
