/*
 * Runs a Web API connection through configured scripts: bindScript compiles the login, refresh,
 * invoke and test scripts and instantiates the extension identifiers, and the wrappers created
 * here call back into test and callService. Both of those fetch a login session through
 * SessionUtil with the login script and extensions, build a script context from the configuration
 * and that session, add a Relogin function bound to the connection, and evaluate the test or
 * invoke script. callService can first expand placeholders in the service name when the
 * configuration enables dynamic URLs. Metadata listing returns an empty result, while the entity,
 * query, event and deployment operations throw UnsupportedOperationException.
 */
package kd.isc.iscb.platform.core.connector.webapi;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ExtensibleConnectionFactory;
import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.platform.core.util.QFilterUtil;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.PermissionMode;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.format.Format;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.ReflectionUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.context.CompositeContext;
import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscb.util.script.context.MapContext;
import kd.isc.iscb.util.script.core.Identifier;

public class WebApiConnectionFactory implements ExtensibleConnectionFactory {
	static {
		// Runs once when the class is loaded, so it completes before any script in an instance of
		// this class is compiled or evaluated.
		Functions.init();
	}

	/**
	 * The four compiled scripts and the extension map are set only by bindScript, so it must run
	 * before test, callService or generateCtx; until then these fields are null.
	 */
	private Script loginScript;
	private Script invokeScript;
	private Script testScript;
	private Script refreshScript;
	private Map<String, Object> extensions;

	@Override
	public void bindScript(String loginScript, String refreshScript, String invokeScript, String testScript, String script_extension) {
		this.loginScript = Script.compile(loginScript);
		this.invokeScript = Script.compile(invokeScript);
		this.testScript = Script.compile(testScript);
		this.refreshScript = Script.compile(refreshScript);
		initExtensions(script_extension);
	}

	public Map<String, Object> getExtensions() {
		return extensions;
	}

	public Script getLoginScript() {
		return loginScript;
	}

	protected Script getInvokeScript() {
		return invokeScript;
	}

	protected Script getTestScript() {
		return testScript;
	}

	private void initExtensions(String script_extension) {
		// A null extension list yields an empty immutable map rather than null, so after binding
		// getExtensions never returns null.
		if (script_extension == null) {
			extensions = Collections.emptyMap();
		} else {
			Map<String, Object> extensions = new LinkedHashMap<String, Object>();
			// Each semicolon-separated entry names a class that ReflectionUtil instantiates and
			// that is cast to Identifier, and the instance is keyed by its name(); if two classes
			// report the same name, the later instance replaces the earlier one but keeps the
			// earlier position in the insertion-ordered map.
			for (String c : script_extension.split(";")) {
				String cls = D.s(c);
				// Entries for which D.s returns null are skipped instead of being instantiated.
				if (cls != null) {
					Identifier obj = (Identifier) ReflectionUtil.newInstance(cls);
					extensions.put(obj.name(), obj);
				}
			}
			// Made read-only because getExtensions hands this same map to other callers, such as
			// the global session refresher.
			this.extensions = Collections.unmodifiableMap(extensions);
		}
	}

	@Override
	public void test(ConnectionWrapper cn) {
		DynamicObject cfg = cn.getConfig();
		// Fails before any login is attempted when this factory's own connection type has no test
		// script tag.
		checkWebApiTestScript(cfg, getClass());
		Object session = SessionUtil.getLoginInfo(cfg, loginScript, extensions);
		Map<String, Object> ctx = SessionCache.createContext(cfg, session, extensions);
		ctx.put("Relogin", new ReloginFunction(cn));
		testScript.eval(ctx);
	}

	/**
	 * Loads the connection type whose number equals the configuration's database_type, and throws
	 * KDBizException only when that type names exactly the given class as factory_class and its
	 * test_script_tag is empty; a type mapped to a different or subclassed factory passes even
	 * without a tag.
	 */
	public static void checkWebApiTestScript(DynamicObject cfg, Class<?> c) {
		String type = cfg.getString("database_type");
		DynamicObject connType = BusinessDataServiceHelper.loadSingleFromCache(
				"isc_connection_type",
				"factory_class, test_script_tag",
				QFilterUtil.builder().put("number", "=", type).build());
		if (c.getCanonicalName().equals(connType.getString("factory_class"))
				&& StringUtil.isEmpty(connType.getString("test_script_tag"))) {
			throw new KDBizException(ResManager.loadKDString("测试脚本为空", "WebApiConnectionFactory_0", "isc-iscb-platform-core"));
		}
	}

	public Script getRefreshScript() {
		return refreshScript;
	}

	@Override
	public Object callService(ConnectionWrapper cn, String service, Map<String, Object> params, String proxyUser) {
		// Any exception is passed with the connection to ConnectionWrapper.rewrite, and then the
		// same exception object is rethrown; this compiles without a throws clause because the try
		// body throws only unchecked exceptions.
		try {
			DynamicObject cfg = cn.getConfig();
			Object session = SessionUtil.getLoginInfo(cfg, loginScript, extensions);
			Map<String, Object> ctx = newContext(cfg, service, params, proxyUser, session);
			ctx.put("Relogin", new ReloginFunction(cn));
			return invokeScript.eval(ctx);
		} catch (Exception e) {
			ConnectionWrapper.rewrite(e, cn);
			throw e;
		}
	}

	/**
	 * Builds the same session context as test, but adds no Relogin entry and no service
	 * parameters.
	 */
	public Map<String, Object> generateCtx(DynamicObject cfg) {
		Object session = SessionUtil.getLoginInfo(cfg, loginScript, extensions);
		return SessionCache.createContext(cfg, session, extensions);
	}

	private Map<String, Object> newContext(DynamicObject cfg, String service, Map<String, Object> params, String proxyUser, Object session) {
		Map<String, Object> ctx = SessionCache.createContext(cfg, session, extensions);
		// Dynamic service names are enabled only when attr9 equals the exact string
		// dynamic_url_enabled; the context is created first so that placeholders can resolve
		// against its session values as well as against params.
		if ("dynamic_url_enabled".equals(cfg.get("attr9"))) {
			service = transform(service, ctx, params);
		}
		// $service holds the name after any expansion, so the invoke script sees the expanded name
		// and not the template.
		ctx.put("$service", service);
		ctx.put("$params", params);
		ctx.put("$proxy_user", proxyUser);
		return ctx;
	}

	/**
	 * The template is translated only when "#{" appears before the first '}'. For example,
	 * "orders/#{id}" (i=7, j=11) and "#{id}/x" (i=0) are translated.
	 */
	private String transform(String service, Map<String, Object> ctx, Map<String, Object> params) {
		// Example: "a}#{id}" gives i=2 and j=1, so it is returned unchanged even though it holds a
		// placeholder; a string with "#{" but no '}' gives j=-1 and is also returned unchanged.
		int i = service.indexOf("#{");
		int j = service.indexOf('}');
		if (i >= 0 && i < j) {
			// params is listed ahead of the session context in the composite used to resolve
			// placeholder names.
			Context sctx = new CompositeContext(new Context[] { new MapContext(params), new MapContext(ctx) });
			Format fm = Format.parse(service, new HashMap<>(1));
			return (String) fm.translate(sctx);
		}
		return service;
	}

	@Override
	public ConnectionWrapper create(DynamicObject cfg) {
		return new HttpConnectionWrapper(this, cfg);
	}

	@Override
	public Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
		// Returns an empty map instead of throwing, so listing metadata succeeds with nothing in
		// it.
		return Collections.emptyMap();
	}

	@Override
	public List<Map<String, Object>> getEntityInfo(ConnectionWrapper cn, String name) {
		// Each unsupported operation below throws with a localized message, except
		// rePushEventData, which uses the class name as its message.
		throw new UnsupportedOperationException(
				ResManager.loadKDString("WebAPI连接器不支持获取实体元数据", "WebApiConnectionFactory_1", "isc-iscb-platform-core"));
	}

	@Override
	public Map<String, Object> getEnumInfo(ConnectionWrapper cn, String name) {
		throw new UnsupportedOperationException(
				ResManager.loadKDString("WebAPI连接器不支持获取枚举元数据", "WebApiConnectionFactory_2", "isc-iscb-platform-core"));
	}

	@Override
	public Map<String, Object> getServiceInfo(ConnectionWrapper cn, String service_name) {
		throw new UnsupportedOperationException(
				ResManager.loadKDString("WebAPI连接器不支持获取API元数据", "WebApiConnectionFactory_3", "isc-iscb-platform-core"));
	}

	@Override
	public ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity, Map<String, Object> requires, List<Map<String, Object>> filter,
			List<Map<String, String>> orderBy) {
		throw new UnsupportedOperationException(
				ResManager.loadKDString("WebAPI连接器不支持实体查询", "WebApiConnectionFactory_4", "isc-iscb-platform-core"));
	}

	@Override
	public Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data, Map<String, List<String>> judgeFields, List<String> actions,
			String proxy_user) {
		throw new UnsupportedOperationException(
				ResManager.loadKDString("WebAPI连接器不支持实体操作", "WebApiConnectionFactory_5", "isc-iscb-platform-core"));
	}

	@Override
	public Response doDataAction(ConnectionWrapper cn, Map<String, Object> data, Table mainTable, Map<String, Pair<Table, String>> entryTables,
			Map<String, List<String>> judgeFields, List<String> actions) {
		throw new UnsupportedOperationException(
				ResManager.loadKDString("WebAPI连接器不支持数据表查询", "WebApiConnectionFactory_6", "isc-iscb-platform-core"));
	}

	@Override
	public Response callDataHandler(ConnectionWrapper cn, String targetDataHandler, Map<String, Object> data, Map<String, List<String>> judgeFields,
			String proxy_user) {
		throw new UnsupportedOperationException(
				ResManager.loadKDString("WebAPI连接器不支持调用数据处理类", "WebApiConnectionFactory_7", "isc-iscb-platform-core"));
	}

	@Override
	public void detachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long triggerId, String entity) {
		throw new UnsupportedOperationException(
				ResManager.loadKDString("WebAPI连接器不支持解除事件绑定", "WebApiConnectionFactory_8", "isc-iscb-platform-core"));
	}

	@Override
	public void attachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long triggerId, String entity, String[] events,
			Map<String, Object> requires) {
		throw new UnsupportedOperationException(
				ResManager.loadKDString("WebAPI连接器不支持事件绑定", "WebApiConnectionFactory_9", "isc-iscb-platform-core"));
	}

	@Override
	public void deploy(ConnectionWrapper cn, String ierpServerURL, String adminPassword, PermissionMode mode) {
		throw new UnsupportedOperationException(
				ResManager.loadKDString("WebAPI连接器不支持部署", "WebApiConnectionFactory_10", "isc-iscb-platform-core"));
	}

	@Override
	public void pushPermission(ConnectionWrapper cn, Map<Object, Object> permission, String adminPassword) {
		throw new UnsupportedOperationException(
				ResManager.loadKDString("WebAPI连接器不支持授权推送", "WebApiConnectionFactory_11", "isc-iscb-platform-core"));
	}

	@Override
	public boolean supportsRemoteDeploy() {
		return false;
	}

	@Override
	public boolean supportsEvent() {
		return false;
	}

	@Override
	public void rePushEventData(ConnectionWrapper cn, List<Object> ids) {
		throw new UnsupportedOperationException(getClass().getName());
	}

	@Override
	public boolean hasMetaData(String metaFullname, String type, ConnectionWrapper cn) {
		return false;
	}
}
