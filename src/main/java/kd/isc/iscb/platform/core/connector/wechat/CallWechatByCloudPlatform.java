/*
 * Script function that forwards a call to the bos/wechat WechatService, using the first argument
 * as the method name and the rest as that method's parameters.
 */
package kd.isc.iscb.platform.core.connector.wechat;

import java.util.Arrays;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 通过平台已配置的微信接入调用微信接口（平台的微信服务）。
 * 参数分别为：服务方法名[，参数...]
 */
public class CallWechatByCloudPlatform implements NativeFunction {

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// At least the method name is required.
		if (args == null || args.length < 1) {
			throw new IscBizException(ResManager.loadKDString("参数个数不匹配。", "CallWechatByCloudPlatform_0",
					"isc-iscb-platform-core", new Object[0]));
		}
		// Drops the method name, so ("send", a, b) passes [a, b]; with one argument the parameter
		// array is empty.
		Object[] params = Arrays.copyOfRange(args, 1, args.length);
		return DispatchServiceHelper.invokeBizService("bos", "wechat", "WechatService", D.s(args[0]), params);
	}

	@Override
	public String name() {
		return "callWechatByCloudPlatform";
	}
}
