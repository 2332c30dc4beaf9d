/*
 * Script function returning a random UUID string of 36 characters with hyphens, new on every call.
 */
package kd.isc.iscb.platform.core.fn.ext;

import java.util.UUID;
import javax.script.ScriptContext;

import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * NewUUID()：新的 UUID 文本。
 */
public class NewUUID implements NativeFunction {

	@Override
	public String name() {
		return "NewUUID";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		return UUID.randomUUID().toString();
	}
}
