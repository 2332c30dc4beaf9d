/*
 * Builds the addresses, keys and encrypted payloads for talking to an EAS server from a connection
 * configuration record, and makes the HTTP calls that use them. Protocol, IP, port, data center
 * and service path are read from the record to form a base URI, whose suffix depends on the remote
 * version from ConnectorVersion. Keys come from two sources: the configuration, tenant, account
 * and proxy user (generateEasKey), or a password hashed with the algorithm the server reports
 * (generateKey with getAlgorithm). Cipher uses these keys to encrypt the JSON sent by generateURL,
 * deploy and pushPermission. Data-center lookups and connector-info reads turn failures into
 * IscBizException with localized text.
 */
package kd.isc.iscb.platform.core.connector.eas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.UrlUtil;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.ConnectorVersion;
import kd.isc.iscb.util.connector.PermissionMode;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Base64;
import kd.isc.iscb.util.misc.Cipher;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.encoding.EncryptUtil;

import org.bouncycastle.crypto.digests.SM3Digest;

public class Util {

	private static final String PARAM_COMMAND = "command";
	private static final String FIELD_USER = "user";
	private static final String FIELD_SECRET = "password";
	private static final String FIELD_DATA_CENTER = "data_center";
	private static final String FIELD_SERVER_PORT = "server_port";
	private static final String FIELD_SERVER_IP = "server_ip";
	private static Log logger = LogFactory.getLog(Util.class);

	/**
	 * Requires a positive ierp_proxy_user_id, otherwise it throws before any lookup. It loads that
	 * user from cache, takes ConnectorUtil's third-party login map and adds the generateEasKey
	 * result under "key". It returns the whole map as JSON encrypted by Cipher without an explicit
	 * key. deploy hashes this value into its signature and also sends it encrypted again.
	 */
	public static String getEasAccessKey(DynamicObject cfg) {
		long proxy_user_id = cfg.getLong("ierp_proxy_user_id");
		if (proxy_user_id <= 0) {
			throw new IscBizException(
					ResManager.loadKDString("必须指定“苍穹代理用户”才能生成访问键。", "Util_8", "isc-iscb-platform-core", new Object[0]));
		}
		DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(proxy_user_id, "bos_user");
		Map<String, String> info = ConnectorUtil.getThirdLoginInfo(cfg, user);
		info.put("key", generateEasKey(cfg, user));
		return Cipher.encrypt(Json.toString(info));

	}

	public static void save(DynamicObject obj) {
		ConnectorUtil.save(obj);
	}

	/**
	 * 生成访问key，由对接配置、租户、账套及代理用户信息拼接后计算
	 * @param cfg 对接配置
	 * @param user 代理用户
	 * @return MD5编码后的访问key
	 */
	static String generateEasKey(DynamicObject cfg, DynamicObject user) {
		// Fields are joined with '/' in a fixed order, so changing the order, a field or a
		// separator changes the key produced for the same configuration.
		StringBuilder sb = new StringBuilder();
		sb.append(cfg.get(FIELD_SERVER_IP)).append('/');
		sb.append(cfg.get(FIELD_SERVER_PORT)).append('/');
		sb.append(cfg.get(FIELD_USER)).append('/');
		sb.append(cfg.get(FIELD_DATA_CENTER)).append('/');
		sb.append(cfg.getPkValue()).append('/');
		// Tenant and account come from the current request context, so one configuration gives a
		// different key under each tenant or account.
		RequestContext ctx = RequestContext.get();
		sb.append(ctx.getTenantId()).append('/');
		sb.append(ctx.getAccountId()).append('/');

		// When getProxyUser returned null (id not positive), only the configuration and context
		// parts are hashed; otherwise the user's id and password field are added, each preceded by
		// '/'.
		if (user != null) {
			sb.append('/').append(user.getPkValue());
			sb.append('/').append(user.get(FIELD_SECRET));
		}

		return Hash.md5(sb.toString()).toUpperCase();

	}

	/**
	 * The base from generateURI ends in '?', so the encrypted JSON becomes the whole query text.
	 * The millisecond time and random UUID make each URL differ even for an unchanged
	 * configuration. The encryption key is generateEasKey with the proxy user when one is set.
	 */
	public static String generateURL(DynamicObject cfg) {
		// 生成QueryString
		StringBuilder url = generateURI(cfg);
		Map<String, Object> map = new HashMap<>();
		map.put("u", cfg.get(FIELD_USER)); // 用户名
		map.put("p", cfg.get(FIELD_SECRET)); // 密码
		map.put("d", cfg.get(FIELD_DATA_CENTER)); // 数据中心
		map.put("t", System.currentTimeMillis());
		map.put("r", UUID.randomUUID().toString());
		String json = Json.toString(map);
		DynamicObject user = getProxyUser(cfg);
		String key = generateEasKey(cfg, user);
		url.append(Cipher.encrypt(json, key));

		return url.toString();
	}

	/**
	 * Returns null rather than throwing when no proxy user is configured; generateEasKey accepts
	 * that null.
	 */
	static DynamicObject getProxyUser(DynamicObject cfg) {
		DynamicObject user = null;
		long proxy_user_id = cfg.getLong("ierp_proxy_user_id");
		if (proxy_user_id > 0) {
			user = BusinessDataServiceHelper.loadSingleFromCache(proxy_user_id, "bos_user");
		}
		return user;
	}

	public static StringBuilder generateURI(DynamicObject cfg) {
		StringBuilder url = new StringBuilder();
		String ip = D.s(cfg.get(FIELD_SERVER_IP));
		if (ip == null) {
			throw new IscBizException(ResManager.loadKDString("EAS服务器的“IP或域名”没有填写。", "Util_9", "isc-iscb-platform-core", new Object[0]));
		}
		String dc = D.s(cfg.get(FIELD_DATA_CENTER));
		if (dc == null) {
			throw new IscBizException(ResManager.loadKDString("EAS服务器的“数据中心”没有填写。", "Util_10", "isc-iscb-platform-core", new Object[0]));
		}

		String protocal = getHttpProtocal(cfg);
		url.append(protocal).append("://").append(ip);
		int port = D.i(cfg.get(FIELD_SERVER_PORT));
		url.append(':').append(port);

		String serviceURI = getServiceURI(cfg);// 去掉协议和ip+port的地址
		url.append(serviceURI);

		/* 版本不大于7.0，访问接口/isc/proxy/数据中心编码 */
		/* 版本大于7.0，访问接口/isc/proxy/hub编码_._数据中心编码 */
		double version = ConnectorVersion.get(generateVersionURL(cfg));
		if (version > 7) {
			url.append(ConnectorUtil.getIscHub(cfg)).append("_._");
		}
		url.append(dc).append('?');
		return url;
	}

	/**
	 * 生成获取版本号的URL
	 * 
	 * @param cfg
	 * @return
	 */
	public static String generateVersionURL(DynamicObject cfg) {
		StringBuilder url = new StringBuilder();
		String protocal = getHttpProtocal(cfg);
		url.append(protocal).append("://").append(cfg.get(FIELD_SERVER_IP));
		url.append(':').append(cfg.get(FIELD_SERVER_PORT));
		String serviceURI = getServiceURI(cfg);// 去掉协议和ip+port的地址
		url.append(serviceURI).append("/version");
		return url.toString();
	}

	/**
	 * An unset protocol falls back to plain http.
	 */
	private static String getHttpProtocal(DynamicObject cfg) {
		String protocal = D.s(cfg.getString("http_protocal"));
		if (protocal == null) {
			protocal = "http";
		}
		return protocal;
	}

	/**
	 * 服务地址可配置，有默认值
	 * 
	 * @param cfg
	 * @return 去掉http协议和ip+port的地址
	 */
	private static String getServiceURI(DynamicObject cfg) {
		String serviceURI = D.s(cfg.getString("eas_service"));
		if (serviceURI == null) {
			serviceURI = "/isc/proxy/";
		}
		if (!serviceURI.endsWith("/")) {
			serviceURI = serviceURI + "/";
		}
		return serviceURI;
	}

	/**
	 * 发送访问协议和访问密钥给EAS，以实现连接部署
	 * 
	 * @param cfg
	 * @param ierpServerURL
	 * @param password
	 * @param mode
	 */
	public static void deploy(DynamicObject cfg, String ierpServerURL, String password, PermissionMode mode) {
		String accessKey = getEasAccessKey(cfg);
		String key = generateKey(password, getAlgorithm(cfg));
		Map<String, Object> m = new HashMap<>();
		// 通讯地址 + 访问key 生成签名，防止中途篡改
		m.put("h", Hash.md5(ierpServerURL + accessKey));
		m.put("t", System.currentTimeMillis());

		String q = Cipher.encrypt(Json.toString(m), key);

		String url = generateURI(cfg).append("deploy.").append(q).toString();

		Map<String, String> param = new HashMap<>();
		param.put("command", "remote_deploy");
		param.put("ierp_server_url", ierpServerURL);
		param.put("access_key", Cipher.encrypt(accessKey, key));
		param.put("permission_mode", mode.toString());
		NetUtil.asyncHttpInvoke(url, param);
	}

	/**
	 * 获取EAS数据中心列表
	 * 
	 * @param protocol 协议
	 * @param ip       ip
	 * @param port     端口
	 * @return 数据中心列表
	 */
	public static List<String> getDataCenterList(String protocol, String ip, String port) {
		validateParameters(protocol, ip, port);
		String url = protocol + "://" + ip + ":" + port + "/isc/queryEasInfo/getDataCenterList";
		String response = executeHttpRequest(url);
		return JSON.parseObject(response, TypeReference.LIST_STRING, new Feature[0]);
	}

	/**
	 * Unlike getDataCenterList, this adds a locale and accepts either an array or an object
	 * through parseResponse.
	 */
	public static Map<String, String> getDataCenterMap(String protocol, String ip, String port) {
		validateParameters(protocol, ip, port);
		String baseUrl = protocol + "://" + ip + ":" + port;
		String url = baseUrl + "/isc/queryEasInfo/getDataCenterList";
		url = appendLocaleParameter(url);
		String response = executeHttpRequest(url);
		return parseResponse(response);
	}

	private static void validateParameters(String protocol, String ip, String port) {
		if (StringUtil.isEmpty(protocol) || StringUtil.isEmpty(ip) || StringUtil.isEmpty(port)) {
			throw new IscBizException(
					ResManager.loadKDString("请先填写协议、IP、端口，才能选择数据中心。", "Util_42", "isc-iscb-platform-core", new Object[0]));
		}
	}

	/**
	 * zh_CN maps to L2, zh_TW to L3, and every other language (en_US, for example) to L1.
	 */
	private static String appendLocaleParameter(String url) {
		String language = Lang.get().toString();
		String localeParam;
		switch (language) {
		case "zh_CN":
			localeParam = "L2";
			break;
		case "zh_TW":
			localeParam = "L3";
			break;
		default:
			localeParam = "L1";
			break;
		}
		return url + "?locale=" + localeParam;
	}

	/**
	 * Any exception goes to handleRequestException, which always throws, so callers receive either
	 * the response body or an IscBizException.
	 */
	private static String executeHttpRequest(String url) {
		try {
			return NetUtil.httpRead(url, "UTF-8");
		} catch (Exception e) {
			handleRequestException(e);
			return null; // Unreachable but needed for compilation
		}
	}

	private static void handleRequestException(Exception e) {
		final String tips = ResManager.loadKDString(
				"无法获取EAS数据中心列表，请检查网络连通性或直接输入数据中心编码。更详细原因请根据{traceId:%1$s}查看Monitor日志。", "Util_43",
				"isc-iscb-platform-core", new Object[0]);
		// The trace id is put into the message so the failure can be found in the logs; the error
		// is logged before it is rethrown.
		String msg = String.format(tips, RequestContext.get().getTraceId());
		logger.error(msg, e);
		throw new IscBizException(msg, e);
	}

	/**
	 * An array such as ["dc01","dc02"] becomes {dc01=null, dc02=null}. An object is returned as
	 * parsed, and its values are not checked to be strings.
	 */
	private static Map<String, String> parseResponse(String response) {
		Object parsedResponse = JSON.parse(response);
		if (parsedResponse instanceof List) {
			// 接口只返回数据中心编码列表时，名称置空
			List<String> dcList = (List<String>) parsedResponse;
			Map<String, String> map = new HashMap<>(dcList.size());
			for (String number : dcList) {
				map.put(number, null);
			}
			return map;
		} else if (parsedResponse instanceof Map) {
			return (Map<String, String>) parsedResponse;
		} else {
			throw new IscBizException(String.format(
					ResManager.loadKDString("JSON响应格式错误，期望是List或Map类型，但实际类型为：%1$s", "Util_44",
							"isc-iscb-platform-core", new Object[0]),
					parsedResponse.getClass().getName()));
		}
	}

	/**
	 * 获取连接器版本信息及sp包部署、下载路径
	 * 
	 * @param dbLink eas数据源
	 * @return 拼接信息
	 */
	public static StringBuilder getConnectorInfo(DynamicObject dbLink) {
		double version = getVersionFromRemote(dbLink);
		String ip = dbLink.getString("server_ip");
		String port = dbLink.getString("server_port");
		String protocal = dbLink.getString("http_protocal");
		StringBuilder res = new StringBuilder();
		if (StringUtil.isEmpty(protocal) || StringUtil.isEmpty(ip) || StringUtil.isEmpty(port)) {
			throw new IscBizException(
					ResManager.loadKDString("协议，ip，端口不能为空。", "Util_11", "isc-iscb-platform-core", new Object[0]));
		}
		if (version < 6) {
			res.append(String.format(
					ResManager.loadKDString("当前EAS sp包版本为：%1$s，不支持查看sp包构建时间，请更新sp包。", "Util_38",
							"isc-iscb-platform-core", new Object[0]),
					version));
		} else {
			String url = protocal + "://" + ip + ":" + port + "/isc/proxy/connector_info";
			try {
				res.append(NetUtil.httpRead(url, "UTF-8"));
			} catch (Exception e) {
				throw new IscBizException(
						ResManager.loadKDString("查看EAS sp包构建时间时发生异常", "Util_39", "isc-iscb-platform-core", new Object[0]),
						e);
			}
		}

		res.append('\n')
				.append(ResManager.loadKDString("EAS sp包部署路径：eas\\server\\lib\\sp （isc-iscb-connector-eas.jar、isc-iscb-util.jar）",
						"Util_41", "isc-iscb-platform-core", new Object[0]))
				.append('\n');
		res.append(String.format(ResManager.loadKDString("最新sp包下载路径：%s", "Util_40", "isc-iscb-platform-core", new Object[0]),
				UrlUtil.getValues("Util_1")));

		return res;
	}

	/**
	 * 往EAS推送权限设置
	 * 
	 * @param cfg           EAS连接
	 * @param permission    权限数据
	 * @param adminPassword 调用用户的密码
	 */
	public static void pushPermission(DynamicObject cfg, Map<Object, Object> permission, String adminPassword) {
		String key = generateKey(adminPassword, getAlgorithm(cfg));
		String data = Cipher.encrypt(Json.toString(permission), key);
		String url = new EasProxyContext(cfg).getRemoteURL();

		Map<String, String> param = new HashMap<>();
		param.put(PARAM_COMMAND, "push_permission");
		param.put("data", data);

		NetUtil.asyncHttpInvoke(url, param);
	}

	/**
	 * The asynchronous call's result is cast straight to a list of strings.
	 */
	@SuppressWarnings("unchecked")
	public static List<String> getDataCenters(String url) {
		Map<String, String> param = new HashMap<>();
		param.put(PARAM_COMMAND, "get_datacenters");
		return (List<String>) NetUtil.asyncHttpInvoke(url, param);
	}

	/**
	 * 根据密码生成通讯密钥
	 * 
	 * @param password 登录密码
	 * @return 密钥
	 */
	public static String generateKey(String password) {
		return generateKey(password, "MD5");
	}

	/**
	 * 根据密码和加密算法生成通讯密钥
	 *
	 * @param password 登录密码
	 * @return 密钥
	 */
	public static String generateKey(String password, String algorithm) {
		if (password == null || password.length() == 0) {
			return Cipher.DEFAULT_KEY;
		}
		if (StringUtil.isEmpty(algorithm)) {
			algorithm = "MD5";
		}
		return encryptStr("00000000-0000-0000-0000-00000000000013B7DE7F" + password, algorithm);
	}

	/**
	 * 根据加密算法类型，生成总是不一样、但长度一样的值，以满足需要大量随机且杂乱值作为密钥的场景
	 * @param sourceStr 待加密的原始字符串
	 * @param algorithm 加密算法
	 */
	public static String encryptStr(String sourceStr, String algorithm) {
		if ("MD5".equals(algorithm) || "SHA-256".equals(algorithm)) {
			return EncryptUtil.encrypt(sourceStr, algorithm);
		} else if ("SM3".equals(algorithm)) {
			return encryptStrBySm3(sourceStr);
		} else {
			throw new UnsupportedOperationException(
					String.format(ResManager.loadKDString("暂不支持加密算法类型：%s。", "Util_24", "isc-iscb-platform-core",
							new Object[0]), algorithm));
		}
	}

	/**
	 * sm3加密
	 * 
	 * @param str
	 * @return
	 */
	private static String encryptStrBySm3(String str) {
		// Takes the SM3 digest of the UTF-8 bytes; the 32-byte result is returned Base64-encoded
		// as a 44-character string.
		SM3Digest digest = new SM3Digest();
		byte[] resBuf = new byte[digest.getDigestSize()];
		byte[] srcBytes = str.getBytes(D.UTF_8);
		digest.update(srcBytes, 0, srcBytes.length);
		digest.doFinal(resBuf, 0);
		return new String(Base64.encode(resBuf), D.UTF_8);
	}

	/**
	 * Every call clears and refetches the version. From version 4 on it reads the algorithm name
	 * from the server and decrypts it with Cipher's default key, wrapping decryption errors with
	 * the raw response. Network errors from httpRead are not wrapped, and older servers get MD5.
	 */
	public static String getAlgorithm(DynamicObject cfg) {
		double version = getVersionFromRemote(cfg);
		if (version >= 4) {
			String s = NetUtil.httpRead(getQueryPwdAlgorithmUrl(cfg), "UTF-8");
			try {
				return Cipher.decrypt(s);
			} catch (Throwable e) {
				throw new IscBizException(String.format(ResManager.loadKDString("查询EAS密码加密算法出错，EAS返回的原始报文为：%s",
						"Util_36", "isc-iscb-platform-core", new Object[0]), s), e);
			}
		}
		return "MD5";
	}

	/**
	 * 获取远程版本，先清除缓存的版本再重新获取
	 * @param cfg
	 * @return
	 */
	private static double getVersionFromRemote(DynamicObject cfg){
		// Clearing the cached entry forces a new remote request, so each call costs a round trip
		// but reflects a server that has just been upgraded.
		String versionUrl = generateVersionURL(cfg);
		ConnectorVersion.remove(versionUrl);
		return ConnectorVersion.get(versionUrl);
	}

	/**
	 * 获取查询密码加密算法的链接
	 * @param cfg 配置信息
	 * @return 查询加密算法的URL
	 */
	private static String getQueryPwdAlgorithmUrl(DynamicObject cfg) {
		// The data center goes in as the dc query parameter; the configured eas_service path is
		// not used here.
		StringBuilder url = new StringBuilder();
		String protocal = getHttpProtocal(cfg);
		url.append(protocal).append("://").append(cfg.get(FIELD_SERVER_IP));
		url.append(':').append(cfg.get(FIELD_SERVER_PORT));
		url.append("/isc/queryEasInfo/getPwdEncrytAlgorithm?dc=").append(cfg.getString(FIELD_DATA_CENTER));
		return url.toString();
	}

	/**
	 * 检测EAS类名是否合法
	 * 
	 * @param entityName
	 *            待检测名字
	 */
	public static void checkEntityName(String entityName) {
		// A null name passes; any other name without a '.' is rejected, so "bd_material" fails and
		// "a.b.Material" passes.
		if (entityName != null && !entityName.contains(".")) {
			throw new IscBizException(String.format(ResManager.loadKDString(
					"EAS实体全名应包含小数点【.】，而当前全名为%s，请检查数据源，可能是因为非EAS类型的数据源误配置了EAS连接，最常见的是将“预置当前苍穹”数据源误配置了EAS连接。",
					"Util_25", "isc-iscb-platform-core", new Object[0]), entityName));
		}
	}

}
