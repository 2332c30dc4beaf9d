/*
 * Script function returning a new id from IDService.genLongId as a decimal String. NewIntegerId
 * returns the same kind of id as a Long.
 */
package kd.isc.iscb.platform.core.fn.ext;

import javax.script.ScriptContext;

import kd.bos.id.IDService;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * NewBOID()：新的业务对象 id（文本）。
 */
public class NewBOID implements NativeFunction {

	@Override
	public String name() {
		return "NewBOID";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		return String.valueOf(IDService.get().genLongId());
	}
}
