package kd.isc.iscb.platform.core.connector.db_proxy;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;

/**
 * 部署在对方网络中的代理程序（数据库代理、SFTP代理）的地址和访问键。
 */
public class Util {

	private static final String SERVICE_URI = "/isc/db_proxy/";

	private static StringBuilder generateBaseURL(DynamicObject cfg) {
		String ip = D.s(cfg.get("server_ip"));
		// A null IP value stops here with a business error before any URL is built.
		if (ip == null) {
			throw new IscBizException(ResManager.loadKDString("代理服务器的“IP或域名”没有填写。", "Util_0", "isc-iscb-platform-core", new Object[0]));
		}
		String protocol = D.s(cfg.get("http_protocal"));
		return new StringBuilder(protocol == null ? "http" : protocol).append("://").append(ip).append(':')
				.append(D.i(cfg.get("server_port"))).append(SERVICE_URI);
	}

	/**
	 * 代理程序的服务地址：按本平台的集成中心标识区分接入方。
	 */
	public static String generateURL(DynamicObject cfg) {
		return generateBaseURL(cfg).append(ConnectorUtil.getIscHub(cfg)).toString();
	}

	public static String generateVersionURL(DynamicObject cfg) {
		return generateBaseURL(cfg).append("version").toString();
	}

	/**
	 * 连接配置的代理用户；required为true时没有配置代理用户会报错。
	 */
	public static DynamicObject getUserInfo(DynamicObject cfg, boolean required) {
		long userId = D.l(cfg.get("ierp_proxy_user_id"));
		// A zero or negative id means no proxy user is set; the required flag decides between an
		// error and null.
		if (userId <= 0) {
			if (required) {
				throw new IscBizException(ResManager.loadKDString("必须指定“苍穹代理用户”才能生成访问键。", "Util_1", "isc-iscb-platform-core", new Object[0]));
			}
			return null;
		}
		return BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
	}

	/**
	 * 访问键：由连接配置（含连接密码）、租户、账套及代理用户计算。
	 */
	public static String generateDbKey(DynamicObject cfg, DynamicObject user) {
		RequestContext ctx = RequestContext.get();
		StringBuilder sb = new StringBuilder();
		// The fields are joined with '/' in a fixed order, so changing the order or adding a field
		// changes every key this method produces.
		sb.append(cfg.get("server_ip")).append('/').append(cfg.get("server_port")).append('/');
		sb.append(cfg.get("user")).append('/').append(ConnectorUtil.getPwd(cfg)).append('/').append(cfg.getPkValue()).append('/');
		sb.append(ctx.getTenantId()).append('/').append(ctx.getAccountId());
		// Without a user the text ends at the account id, so keys made with and without a user
		// differ.
		if (user != null) {
			sb.append('/').append(user.getPkValue());
		}
		// The key is the upper-cased result of Hash.md5 over the joined text.
		return Hash.md5(sb.toString()).toUpperCase();
	}
}
