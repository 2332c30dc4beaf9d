/*
 * Thin wrapper that writes values to a flow execution through a Storer and delegates both set and
 * toString to it.
 */
package kd.isc.iscb.platform.core.sf;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.script.core.Storer;

/**
 * 把值写入流程变量（或其中的路径，如 order.lines）。
 */
public class ExprSetter {
	private final Storer storer;

	public ExprSetter(Storer storer) {
		this.storer = storer;
	}

	public void set(Execution e, Object value) {
		storer.set(e, value);
	}

	@Override
	public String toString() {
		return storer.toString();
	}
}
