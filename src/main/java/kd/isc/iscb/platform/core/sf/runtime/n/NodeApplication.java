/*
 * Wraps a Consumer<Execution> as an Application so a node's behaviour can be given as a lambda:
 * compile does nothing and invoke passes each execution straight to the consumer.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.function.Consumer;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;

/**
 * 不需编译的节点业务：每次执行运行给定的动作。
 */
public class NodeApplication implements Application {
	private final Consumer<Execution> action;

	public NodeApplication(Consumer<Execution> action) {
		this.action = action;
	}

	@Override
	public void compile(VariableScope scope) {
	}

	@Override
	public void invoke(Execution e) {
		action.accept(e);
	}
}
