/*
 * Sends commands to a remote proxy program. Subclasses supply its URL, version and key. invoke
 * posts the command name as plain text together with the whole parameter map, serialized to JSON
 * and encrypted with that key, and returns the result of the asynchronous HTTP call.
 */
package kd.isc.iscb.platform.core.connector;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.misc.Cipher;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * 远程代理（部署在对方服务器上的代理程序）的访问上下文：命令参数用访问键加密后发到代理地址。
 */
public abstract class AbstractRemoteContextProxy {

	protected DynamicObject cfg;

	public AbstractRemoteContextProxy(DynamicObject cfg) {
		this.cfg = cfg;
	}

	public abstract String getRemoteURL();

	public abstract double getVersion();

	public abstract String getKey();

	public Object invoke(Map<String, Object> params) {
		Map<String, String> param = new HashMap<String, String>(2);
		// The command is also sent unencrypted next to the encrypted map, which still contains it.
		// A missing command becomes the text "null".
		param.put("command", String.valueOf(params.get("command")));
		param.put("data", Cipher.encrypt(Json.toString(params), getKey()));
		return NetUtil.asyncHttpInvoke(getRemoteURL(), param);
	}
}
