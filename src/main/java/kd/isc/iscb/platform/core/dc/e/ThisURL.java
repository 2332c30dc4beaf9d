/*
 * Script function that ignores its arguments and returns the domain context URL from UrlService.
 */
package kd.isc.iscb.platform.core.dc.e;

import javax.script.ScriptContext;

import kd.bos.url.UrlService;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * thisURL(): the address of this platform.
 */
public class ThisURL implements NativeFunction {

	@Override
	public String name() {
		return "thisURL";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		return UrlService.getDomainContextUrl();
	}
}
