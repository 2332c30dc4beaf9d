/*
 * Registers one convert function that builds a PrivacyQueryDto from the object id, field and rule
 * code and has PrivacyUtil convert the value with it.
 */
package kd.isc.iscb.platform.core.fn.privacy;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.api.webapi.privacy.PrivacyQueryDto;
import kd.isc.iscb.platform.core.api.webapi.privacy.PrivacyUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.AbstractToolKit;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本节点中的 PrivacyTool：PrivacyTool.convert(值, 对象 id, 字段, 脱敏规则编码, 目标国家/地区) 按数据脱敏规则转换值（列表逐项转换）。
 */
public class PrivacyToolKit extends AbstractToolKit {

	public PrivacyToolKit() {
		register(new NativeFunction() {
			@Override
			public String name() {
				return "convert";
			}

			@Override
			public Object call(ScriptContext ctx, Object[] args) {
				// The privacy service is initialized on every call before converting; the target
				// country or region is null when only four arguments are given.
				PrivacyUtil.initPrivacyService();
				PrivacyQueryDto dto = new PrivacyQueryDto(D.l(args[1]), D.s(args[2]), D.s(args[3]));
				return PrivacyUtil.convertWithPrivacy(args[0], dto, args.length > 4 ? D.s(args[4]) : null);
			}
		});
	}

	@Override
	public boolean isFor(Object target) {
		return false;
	}
}
