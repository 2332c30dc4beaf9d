/*
 * Script function for the test connection types, registered through script_extension_tag in
 * WebApiConnectionTest. call opens its first argument as a URL. It throws IllegalStateException
 * for any status other than 200, and otherwise returns the body decoded as UTF-8. An IOException
 * is wrapped in the same exception type.
 */
package kd.isc.iscb.platform.core.connector.webapi;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.core.Identifier;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * Script extension of the test connection type: TestHttp(url) does a GET and gives the body text.
 */
public class TestHttp extends Identifier implements NativeFunction {

	@Override
	public String name() {
		return "TestHttp";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(String.valueOf(args[0])).openConnection();
			// Reading the response code sends the request, so a 401 from the orders handler
			// becomes an exception inside the script.
			if (c.getResponseCode() != 200) {
				throw new IllegalStateException("HTTP " + c.getResponseCode());
			}
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
