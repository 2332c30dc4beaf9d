/*
 * Script function returning a new id from IDService.genLongId as a Long. NewBOID returns the same
 * kind of id as text.
 */
package kd.isc.iscb.platform.core.fn.ext;

import javax.script.ScriptContext;

import kd.bos.id.IDService;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * NewIntegerId()：新的（长整数）id。
 */
public class NewIntegerId implements NativeFunction {

	@Override
	public String name() {
		return "NewIntegerId";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		return IDService.get().genLongId();
	}
}
