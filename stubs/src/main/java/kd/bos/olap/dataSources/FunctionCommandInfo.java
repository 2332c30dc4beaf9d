// Stand-in for the host platform's OLAP function command: a function name and its arguments.
package kd.bos.olap.dataSources;

import kd.bos.olap.common.PropertyBag;

public class FunctionCommandInfo {
	private final String name;
	private final PropertyBag args;

	public FunctionCommandInfo(String name, PropertyBag args) {
		this.name = name;
		this.args = args;
	}

	@Override
	public String toString() {
		return name + args;
	}
}
