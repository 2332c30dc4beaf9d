/*
 * Script function that converts its first argument to text, passes it to
 * MessageSendUtil.getPersonByPosition and returns that result as it is; any further arguments are
 * ignored.
 */
package kd.isc.iscb.platform.core.dc.e;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * getPersonByPosition(positions): ids of the users holding the given (enabled) positions.
 */
public class GetPersonByPosition implements NativeFunction {

	@Override
	public String name() {
		return "getPersonByPosition";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		return MessageSendUtil.getPersonByPosition(D.s(args[0]));
	}
}
