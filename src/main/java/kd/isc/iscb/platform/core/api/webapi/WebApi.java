/*
 * Represents one configured Web API call: built from an "isc_apic_webapi" record, it holds a
 * compiled invoke script plus descriptors for URL parameters, request headers, request body and
 * response body, aliased script functions and response assertions. The static block registers a
 * factory so `CacheableObjectManager` can build and cache instances by id or number. A call pushes
 * a license flag and resolves a data source and connection. It then builds a script context from
 * the connection and evaluates headers, body and URL parameters against it. Next it runs the
 * invoke script and, optionally, formats the result and checks the assertions. Script text can
 * also be generated from the settings, and a call can be recorded as an `HttpItem` using example
 * data.
 */
package kd.isc.iscb.platform.core.api.webapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.quick.HttpRecorder;
import kd.isc.iscb.platform.core.api.webapi.privacy.PrivacyUtil;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.webapi.ReloginFunction;
import kd.isc.iscb.platform.core.connector.webapi.WebApiConnectionFactory;
import kd.isc.iscb.platform.core.fn.ScriptFunction;
import kd.isc.iscb.platform.core.fn.ScriptFunctionManager;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;
import kd.isc.iscb.util.script.Script;

/**
 * webapi 核心对象
 *
 */
public class WebApi implements Const,ObjectSizeIgnored {
	/**
	 * Source record; read for the license check and for its "number" in error messages. Only the
	 * record-based constructor sets it.
	 */
	private DynamicObject cfg;
	private long id;
	/**
	 * Only one of `urlScript` and `relativePathScript` is set, chosen by `isMultipart` in
	 * `initUrl`.
	 */
	private String urlScript;
	private String charset;
	private String originalWebSite;
	private String urlPath;
	private String relativePathScript;
	/**
	 * Inserted with %d into the generated return statement.
	 */
	private int timeout;
	/**
	 * Passed to every `webReqBody.eval` call made while parsing the body.
	 */
	private boolean omitEmptyParams;
	/**
	 * When true, the raw script result passes through `webRespBody` and the assertions.
	 */
	private boolean needFormatResult;
	private String method;
	/**
	 * The value "array" makes example bodies a one-element list instead of a single map.
	 */
	private String reqBodyRootType;
	private WebUrlParam webUrlParams;
	private WebReqHeader webReqHeader;
	private WebReqBody webReqBody;
	private WebRespBody webRespBody;
	/**
	 * Alias to function; merged last into the script context, so an alias overrides any context
	 * key with the same name.
	 */
	private Map<String, ScriptFunction> functions;
	/**
	 * Fallback data source, used when a caller gives no data source number.
	 */
	private long dsId;//数据源id
	private String invokeScriptTxt;
	/**
	 * Compiled once in the constructor and reused by every normal invoke; example and test runs
	 * compile `invokeScriptTxt` again.
	 */
	private Script invokeScript;
	private boolean isMultipart;//多表单
	/**
	 * When true, the generated script sends `$body` unchanged instead of running a format step.
	 */
	private boolean isForDebugTool;//是否用于调试工具
	/**
	 * Parsed from the privacy record's JSON tag; null when no privacy record exists for this API.
	 */
	private Map<String, Object> privacyInfo;//数据隐私信息

	/**
	 * Each entry has the keys assert_name, assert_condition and assert_failed_content.
	 */
	private List<Map<String, Object>> assertEntryentity;
	static {
		//加载隐私权限模块
		PrivacyUtil.initPrivacyService();
		
		// Lets the cache manager build a `WebApi` from an "isc_apic_webapi" record on demand. The
		// privacy service is initialised once, when the class loads.
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<WebApi>() {
			@Override
			public String entityType() {
				return "isc_apic_webapi";
			}
			
			@Override
			public WebApi create(DynamicObject cfg) {
				return new WebApi(cfg);
			}

            @Override
            public Class<WebApi> target() {
                return WebApi.class;
            }
		});
	}

	/**
	 * 如果还没有加载过对应的 WebApi，则加载并构造
	 * 它采用了缓存策略
	 */
	public static WebApi get(long id) {
		return CacheableObjectManager.get(WebApi.class, id);
	}

    /**
     * Unlike a plain lookup, a missing number raises `IscBizException` instead of returning null.
     */
    public static WebApi getByNumber(String number) {
        WebApi webApi = CacheableObjectManager.getByNumber(WebApi.class, number);
        if (webApi != null) {
            return webApi;
        }
        throw new IscBizException(String.format(ResManager.loadKDString("没有找到编码为【%s】的WebApi对象。","WebApi_3", "isc-iscb-platform-core"), number));
    }

    public boolean reqBodyRootTypeIsArrays() {
	    // Constant-first comparison, so a null root type simply gives false.
	    return "array".equals(reqBodyRootType);
    }

	/**
	 * 使用指定的 DynamicObject 直接构造，不经过缓存。
	 */
	public WebApi(DynamicObject dynamicObject) {
	    // Order matters: initUrl needs webUrlParams and isMultipart set first, and
	    // initPrivacyInfo needs id, because its result is handed to WebReqBody.
	    cfg = dynamicObject;
		id = D.l(dynamicObject.get("id"));
		method = D.s(dynamicObject.get("method"));
		originalWebSite = D.s(dynamicObject.get("url_prefix"));
		urlPath = D.s(dynamicObject.get("url_path"));
		reqBodyRootType = D.s(dynamicObject.get("req_body_root_type"));
        dsId =  D.l(dynamicObject.get("group_id"));
		timeout = D.i(dynamicObject.get("timeout"));

		String charset = D.s(dynamicObject.get("charset"));
		// Falls back to "UTF-8" when the record has no charset.
		this.charset = charset != null ? charset : "UTF-8";
		omitEmptyParams = D.x(dynamicObject.get("omit_empty_params"));
		needFormatResult = D.x(dynamicObject.get("need_format_result"));
		isMultipart = D.x(dynamicObject.get("is_multipart"));

		invokeScriptTxt = D.s(dynamicObject.get("invoke_script_tag"));
		// Compiled here so each invoke only evaluates it.
		invokeScript = Script.compile(invokeScriptTxt);

		webUrlParams = new WebUrlParam(dynamicObject.getDynamicObjectCollection("web_url_params"));
		initUrl(urlPath);
		webReqHeader = new WebReqHeader(dynamicObject.getDynamicObjectCollection("web_req_header"));
        privacyInfo = initPrivacyInfo();
		webReqBody = new WebReqBody(id,dynamicObject.getDynamicObjectCollection("web_req_body"),privacyInfo);
		webRespBody = new WebRespBody(dynamicObject.getDynamicObjectCollection("web_resp_body"));
		functions = initWebResource(dynamicObject);
		assertEntryentity = initWebAssertScript(dynamicObject);
    }

	/**
	 * Debug-tool instance: no id, `cfg`, functions or assertions are loaded, and the script text
	 * is generated from the settings instead of read from a record.
	 */
	public WebApi(String method, String url, DynamicObject apiTest) {
		webUrlParams = new WebUrlParam(apiTest.getDynamicObjectCollection("web_url_params"));
		webReqHeader = new WebReqHeader(apiTest.getDynamicObjectCollection("web_req_header"));
		webReqBody = new WebReqBody(apiTest.getDynamicObjectCollection("web_req_body"));
		isForDebugTool = true;
		isMultipart = D.x(apiTest.get("is_multipart"));
		// Must run before `getInvokeScript`, which reads the URL script produced here.
		initUrl(url);
		this.method = method;
		charset = "utf-8";
		// 5 * 60 * 1000 = 300000, the value written into the generated script.
		timeout = 5 * 60 * 1000;
        // Kept last because `getInvokeScript` reads `method`, `charset`, `timeout`, the header and
        // the URL script set above.
        invokeScriptTxt = getInvokeScript();
	}

	/**
	 * Multipart requests need a relative path script, since `Http.sendMultipart` takes `$cn`.
	 * Other requests need a full URL script for `HttpAccess`.
	 */
	private void initUrl(String url) {
        if (isMultipart) {
            relativePathScript = webUrlParams.generateRelativePathScript(url);
        } else {
            urlScript = webUrlParams.generateUrlScript(url);
        }
	}

	/**
	 * Leaves every field at its default value.
	 */
	public WebApi() {
	}


	/**
	 * Resolves each resource row's referenced function by id. Rows with duplicate aliases keep the
	 * last one.
	 */
	private Map<String,ScriptFunction> initWebResource(DynamicObject dynamicObject) {
		DynamicObjectCollection resources = dynamicObject.getDynamicObjectCollection("resources");
		Map<String,ScriptFunction> functionMap = new HashMap<>(resources.size());
		for (DynamicObject resource : resources) {
           ScriptFunction fn = ScriptFunctionManager.getFunction(resource.getLong("res_ref.id"));
           functionMap.put(resource.getString("res_alias"),fn);
		}
		return functionMap;
	}

	/**
	 * Copies the assertion rows into plain maps, so later evaluation reads only these maps.
	 */
	private List<Map<String,Object>> initWebAssertScript(DynamicObject dynamicObject) {
		DynamicObjectCollection assertEntryentity = dynamicObject.getDynamicObjectCollection("assert_entryentity");
		List<Map<String,Object>> assertList = new ArrayList<>(assertEntryentity.size());
		for (DynamicObject obj : assertEntryentity) {
			HashMap<String, Object> map = new HashMap<>();
			map.put("assert_name", obj.getString("assert_name"));
			map.put("assert_condition", obj.getString("assert_condition"));
			map.put("assert_failed_content", obj.getString("assert_failed_content"));
			assertList.add(map);
		}
		return assertList;
	}

    public long getId() {
		return id;
	}

	public DynamicObject getCfg() {
		return cfg;
	}
	
	/**
	 * Looks up the privacy record for this API id through the cached loader.
	 */
	private Map<String, Object> initPrivacyInfo(){
        QFilter qFilter = new QFilter("api.id", "=", id);
        DynamicObject apicPrivacy = BusinessDataServiceHelper.loadSingleFromCache("isc_apic_privacy", new QFilter[] {qFilter});
        if (apicPrivacy != null ) {
            return (Map<String, Object>)Json.toObject(D.s(apicPrivacy.get("privacy_info_tag")));
        }
		return null;
	}

	/**
	 * The missing-data-source error is thrown outside the try, so it is not wrapped. Any failure
	 * after the connection opens, including script or assertion failures, is rethrown with the API
	 * number and connection number. try-with-resources closes the connection either way.
	 */
	private Object invoke(Script invokeScript, Object body, Map<String, Object> head, Map<String, Object> queryParam, String realDataSourceNumber) {
		DataSource dataSource = getRealDataSource(realDataSourceNumber);
		if (dataSource == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("编码为【%s】的数据源不存在。","WebApi_15", "isc-iscb-platform-core"), realDataSourceNumber));
		}

		long dbLink = dataSource.getDbLink();
		try (ConnectionWrapper conwrap = ConnectionManager.getConnection(dbLink)) {
			return invokeWithConnection(invokeScript, body, head, queryParam, conwrap);
		} catch (Exception e) {
			// Reads the connection config's number only to build the error message.
			String linkNumber = ConnectionConfig.getConfig(dbLink).getString("number");
			String msg = String.format(ResManager.loadKDString("WebAPI（%1$s@%2$s）调用失败,原因:%3$s","WebApi_17", "isc-iscb-platform-core"), cfg.getString("number"), linkNumber, StringUtil.getCascadeMessage(e));
			throw new IscBizException(msg, e);
		}
	}

	/**
	 * Head, body and URL parameters are each evaluated against the caller's values merged with the
	 * connection context. Afterwards the context entries, `$connection`, `$cn` and the functions
	 * are added, and later puts override earlier keys.
	 */
	private Object invokeWithConnection(Script invokeScript, Object body, Map<String, Object> head, Map<String, Object> queryParam,ConnectionWrapper conwrap){
		Map<String, Object> map = new HashMap<>();
		Map<String, Object> cnCtx = genCtx(conwrap);

		// 请求头处理
		map.put("$head", webReqHeader.eval(mergeParamAndContext(head, cnCtx)));

		// 请求体的处理
		Object bodyParams = parseBody(body, cnCtx);
		map.put("$body", bodyParams);

		// url 参数的处理
		map.put("$urlParam", webUrlParams.eval(mergeParamAndContext(queryParam, cnCtx)));

		// 为函数传参准备
		map.putAll(cnCtx);
		map.put("$connection", cnCtx.get("this"));
		map.put("$cn", conwrap);
		map.putAll(functions);
		
		// The script sees `$head`, `$body` and `$urlParam` as evaluated values, not the caller's
		// raw maps.
		Object eval = invokeScript.eval(map);
		if(needFormatResult) {
			eval = webRespBody.eval(eval);
			// Assertions run only on a Map result and only when at least one is configured. They
			// receive a copy, so the returned result is not altered.
			if (eval instanceof Map && assertEntryentity.size() > 0) {
				Map<String,Object> context = new HashMap<>((Map)eval);
				assertResponse(context);
			}
		}
		return eval;
	}

    /**
     * 请求体的处理
     * @param cnCtx 为规则上下文准备（可包含this）
     */
    private Object parseBody(Object body, Map<String, Object> cnCtx) {
        Object bodyParams = null;
        if(body == null){
            bodyParams = webReqBody.eval(mergeParamAndContext(null, cnCtx),omitEmptyParams);
        }else if(body instanceof Map){
            bodyParams = webReqBody.eval(mergeParamAndContext((Map)body, cnCtx),omitEmptyParams);
        }else if(body instanceof List){
            List<Map<String,Object>> bodyList = (List)body;
            List<Map<String,Object>> temp = new ArrayList<>(bodyList.size());
            for (Map<String,Object> o : bodyList) {
                temp.add(webReqBody.eval(mergeParamAndContext(o, cnCtx),omitEmptyParams));
            }
            bodyParams = temp;
        }
        return bodyParams;
    }


    /**
     * Every assertion is evaluated, and all failures are collected into one exception. The
     * separator depends on the assertion's index, not the failure's. For example, with three
     * assertions where only the first fails, the message ends with "；".
     */
    private void assertResponse(Map<String, Object> context) {
		StringBuilder sb = new StringBuilder();
		int size = assertEntryentity.size();
		for (int i = 0; i < size; i++) {
			Map<String, Object> map = assertEntryentity.get(i);
			String name = D.s(map.get("assert_name"));
			String assert_condition = D.s(map.get("assert_condition"));
			boolean res = compileAssert(context,name,assert_condition);
			if (!res) {
				String failed_content = D.s(map.get("assert_failed_content"));
				String msg = String.format(ResManager.loadKDString("断言（%1$s）失败，失败提示：%2$s","WebApi_18", "isc-iscb-platform-core"), name, failed_content);
				sb.append(msg).append((i == (size - 1)) ? "。" : "；");
			}
		}
		if (sb.length() > 0) {
			throw new IscBizException(sb.toString());
		}
	}

	private boolean compileAssert(Map<String, Object> context, String name, String assert_condition) {
		try {
			// The response map becomes the expression's context; `D.x` converts the result to a
			// boolean. A script error is wrapped with the assertion name.
			return D.x(Script.compile(assert_condition,context).eval());
		} catch (Exception e) {
			throw new IscBizException(String.format(ResManager.loadKDString("执行断言表达式（%1$s）时发生异常，请检查表达式是否符合集成云脚本语法。","WebApi_19", "isc-iscb-platform-core"), name), e);
		}
	}

	/**
	 * An empty or null number falls back to the configured `dsId`.
	 */
	private DataSource getRealDataSource(String realDataSourceNumber) {
		DataSource dataSource;
		if (StringUtil.isEmpty(realDataSourceNumber)) {
			dataSource = DataSource.get(dsId);
		} else {
			dataSource = DataSource.get(realDataSourceNumber);
		}
		return dataSource;
	}

	Object invoke(Map<String, Object> body, Map<String, Object> head, Map<String, Object> queryParam, String realDataSourceNumber) {
		// The license flag is pushed for the duration of the call and popped in finally, so it is
		// removed even when the call throws.
		ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense(cfg));
		try {
			return invoke(invokeScript,body,head,queryParam, realDataSourceNumber);
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	Object invoke(List<Map<String, Object>> body, Map<String, Object> head, Map<String, Object> queryParam, String realDataSourceNumber) {
		ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense(cfg));
		try {
			return invoke(invokeScript,body,head,queryParam, realDataSourceNumber);
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	/**
	 * The caller supplies and owns the connection, which is not closed here. Errors are rethrown
	 * with the API number and the connection's number.
	 */
	Object invokeWithConnection(Object body, Map<String, Object> head, Map<String, Object> queryParam, ConnectionWrapper connectionWrapper) {
		ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense(cfg));
		try {
			return invokeWithConnection(invokeScript,body,head,queryParam,connectionWrapper);
		} catch (Exception e){
			String msg = String.format(ResManager.loadKDString("WebAPI（%1$s@%2$s）调用失败,原因:%3$s","WebApi_17", "isc-iscb-platform-core"), cfg.getString("number"), connectionWrapper.getConfig().getString("number"), StringUtil.getCascadeMessage(e));
			throw new IscBizException(msg, e);
		} finally {
			ConnectionManager.popResLicense();
		}
	}

    public HttpItem generateHttpItemByExampleData() {
        // Pushes true instead of this resource's license flag, so example generation runs as
        // licensed.
        ConnectionManager.pushResLicense(true);
        try {
            return innerGenerateHttpItem();
        } finally {
            ConnectionManager.popResLicense();
        }
    }

    /**
     * Records the request without opening any connection: `$connection`, `$cn` and the connection
     * context are absent. Head and URL parameters are evaluated on empty maps. A non-empty
     * `bodyStr` is used as-is; otherwise the example body is evaluated with empty values kept.
     * Recording is closed in finally.
     */
    public HttpItem generateTestHttpItem(String bodyStr) {
        Script testScript = Script.compile(invokeScriptTxt, Util.replaceHttpFunction());
        try {
            HttpRecorder.openRecording();
            Map<String, Object> ctx = new HashMap<>();
            ctx.put("$head", webReqHeader.eval(new HashMap<>()));
            ctx.put("$urlParam", webUrlParams.eval(new HashMap<>()));
            ctx.put("$body", !StringUtil.isEmpty(bodyStr) ? bodyStr : webReqBody.eval(webReqBody.getExampleParamMap(), false));
            testScript.eval(ctx);
            return HttpRecorder.getHttpItem();
        } finally {
            HttpRecorder.closeRecording();
        }
    }
    
	/**
	 * Runs the full invoke path with a null data source number, so the configured `dsId` supplies
	 * a real connection. The script is compiled with `Util.replaceHttpFunction()`, and the request
	 * is recorded while recording is open.
	 */
	private HttpItem innerGenerateHttpItem(){
	    Object body;
       if (reqBodyRootTypeIsArrays()) {
           body = getBodyExampleList();
       }else {
           body = webReqBody.getExampleParamMap();
       }
       Script exampleScript = Script.compile(invokeScriptTxt, Util.replaceHttpFunction());
        try {
            HttpRecorder.openRecording();
            invoke(exampleScript, body, new HashMap<>(), new HashMap<>(), null);
            return HttpRecorder.getHttpItem();
        } finally {
            HttpRecorder.closeRecording();
        }
	}

    /**
     * Only WebAPI connection factories are accepted. The context receives a `Relogin` function
     * bound to this connection, the URL path and the privacy domain number. Any other connection
     * type raises an error naming that type.
     */
    private Map<String, Object> genCtx(ConnectionWrapper conwrap) {
		ConnectionFactory factory = conwrap.getFactory();
		if (factory instanceof WebApiConnectionFactory) {
			WebApiConnectionFactory webApiConnectionFactory = (WebApiConnectionFactory)factory;
			Map<String, Object> ctx = webApiConnectionFactory.generateCtx(conwrap.getConfig());
			ctx.put("Relogin", new ReloginFunction(conwrap));
			ctx.put("$urlPath", urlPath);
	        ctx.put("$privacyDomainsNum", getTarCountry(ctx));
			return ctx;
		} else {
			DynamicObject connType = Util.queryConnTypeByConn(conwrap.getConfig());
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("只允许选择WebAPI连接类型的数据源，而当前连接类型【%1$s（%2$s）】","WebApi_4", "isc-iscb-platform-core"), connType.get("name"), connType.get("number")));
		}
	}
	
	/**
	 * Evaluates "this.privacyDomains" against the context. If the result is a Map with both
	 * entityType and entityPk, it loads that record and returns its "number"; otherwise it returns
	 * null.
	 */
	public static String getTarCountry(Map<String, Object> ctx) {
        Object eval = Script.compile("this.privacyDomains").eval(ctx);
        if (eval instanceof Map) {
            Map map = (Map)eval;
            String entityType = D.s(map.get("entityType"));
            Object entityPk = map.get("entityPk");
            if (entityType != null && entityPk != null) {
                DynamicObject country = BusinessDataServiceHelper.loadSingle(entityPk, entityType);
                if (country != null) { 
                    return D.s(country.get("number"));
                }
            }
        }
        return null;
	}
	
	/**
	 * Caller values are put first, so connection context keys with the same name replace them.
	 * `$connection` is then set to the context's "this".
	 */
	private Map<String, Object> mergeParamAndContext(Map<String, Object> map, Map<String, Object> cnCtx) {
		Map<String, Object> mergeCtx = new HashMap<>();
		if(map != null){
			mergeCtx.putAll(map);
		}
		mergeCtx.putAll(cnCtx);
		mergeCtx.put("$connection",cnCtx.get("this"));
		return mergeCtx;
	}

    /**
     * Builds the script in order: a variable legend, the URL or relative path, the `head`
     * variable, then the body step and return statement. Later parts use the `url`,
     * `relativePath`, `head` and `dataStr` variables defined by earlier ones.
     */
    public final String getInvokeScript() {
        StringBuilder sb = new StringBuilder();
        appendComment(sb);
        appendUrlOrRelativePath(sb);
        appendHeadScript(sb);
        appendRequestScript(sb);
        return sb.toString();
    }

    private void appendUrlOrRelativePath(StringBuilder sb) {
        if (isMultipart) {
            appendRelativePath(sb);
        }else {
        	appendUrl(sb);
        }
    }

    private void appendRelativePath(StringBuilder sb) {
        sb.append(relativePathScript);
    }

    /**
     * Multipart sends `$body` directly. Otherwise `dataStr` comes from `$body` (debug tool) or
     * from a format script, and then the `HttpAccess` return is appended.
     */
    private void appendRequestScript(StringBuilder sb) {
        if (isMultipart) {
            appendFormDataScript(sb);
        }else {
            if (isForDebugTool) {
                sb.append("var dataStr = $body;\n");
            } else {
                appendFormatBodyScript(sb);
            }
            appendInvokeScript(sb);
        }
    }

    private void appendFormDataScript(StringBuilder sb) {
        sb.append(ResManager.loadKDString("//调用并返回结果body字符串","WebApi_5", "isc-iscb-platform-core"));
        sb.append('\n');
        // For method "POST", charset "UTF-8" and timeout 300000, this produces `return
        // Http.sendMultipart($cn, relativePath, "POST", $body, "UTF-8", null, head,
        // 300000).result;`.
        String returnStr = "return Http.sendMultipart($cn, relativePath, \"%s\", $body, \"%s\", null, head, %d).result;";
        sb.append(String.format(returnStr, method, charset, timeout));
    }

    /**
     * Declares `head` as an object literal built from the header configuration; the return
     * statement passes it along.
     */
    private void appendHeadScript(StringBuilder sb) {
        sb.append("//head \t");
        sb.append(ResManager.loadKDString("请求头变量","WebApi_6", "isc-iscb-platform-core"));
        sb.append('\n');
        sb.append("var head = {\n");
        sb.append(webReqHeader.getHeaderString());
        sb.append("\n};\n");
    }

    /**
     * Emits only comment lines in the script, naming the variables a script author can use; none
     * of them is executed.
     */
    private void appendComment(StringBuilder sb) {
        sb.append("//$body\t");
        sb.append(ResManager.loadKDString("请求体","WebApi_7", "isc-iscb-platform-core"));
        sb.append('\n');
        sb.append("//$head\t");
        sb.append(ResManager.loadKDString("请求头","WebApi_8", "isc-iscb-platform-core"));
        sb.append('\n');
        sb.append("//$urlParam\t");
        sb.append(ResManager.loadKDString("URL参数","WebApi_9", "isc-iscb-platform-core"));
        sb.append('\n');
        sb.append("//$connection\t");
        sb.append(ResManager.loadKDString("连接配置对象","WebApi_10", "isc-iscb-platform-core"));
        sb.append('\n');
        sb.append("//$cn\t");
        sb.append(ResManager.loadKDString("引入数据源、连接配置资源时生成的连接包装对象，包含session信息", "WebApi_16", "isc-iscb-platform-core"));
        sb.append('\n');
        sb.append("//$session\t");
        sb.append(ResManager.loadKDString("会话信息","WebApi_11", "isc-iscb-platform-core"));
        sb.append('\n');
        sb.append("//$website\t");
        sb.append(ResManager.loadKDString("网站地址","WebApi_12", "isc-iscb-platform-core"));
        sb.append('\n');
        sb.append("//$urlPath\t");
        sb.append(ResManager.loadKDString("请求路径","WebApi_13", "isc-iscb-platform-core"));
        sb.append('\n');
    }

    /**
     * An empty body configuration uses the DEFAULT format. Otherwise the format is chosen from the
     * content type in the example header.
     */
    private void appendFormatBodyScript(StringBuilder sb) {
        Map<String, Object> head = webReqHeader.getExampleParamMap();
        FormatType formatType;
        if (webReqBody.isEmpty()) {
            formatType = FormatType.DEFAULT;
        } else {
            formatType = webReqHeader.getFormatType(Util.getContentType(head));
        }
        sb.append(formatType.genScript()).append('\n');
    }

    private void appendInvokeScript(StringBuilder sb) {
        sb.append(ResManager.loadKDString("//调用并返回结果body字符串","WebApi_5", "isc-iscb-platform-core"));
        sb.append('\n');
        // Uses `url` from the URL script and `dataStr` from the body step, so both must come
        // earlier in the generated text.
        String returnStr = "return HttpAccess(url, \"%s\", dataStr, \"%s\", null, head, %d).result;";
        sb.append(String.format(returnStr, method, charset, timeout));
    }

    /**
     * Reached only for non-multipart requests, where `initUrl` has set `urlScript`.
     */
    private void appendUrl(StringBuilder sb) {
        sb.append("//url \t");
        String tips = String.format(ResManager.loadKDString("该API的访问地址，其中原始网站的地址为 %s","WebApi_14", "isc-iscb-platform-core"), originalWebSite);
        sb.append(tips);
        sb.append('\n');
        sb.append(getUrlScript());
    }

    public String getUrlScript() {
        return urlScript;
    }

    public Map<String, Object> getBodyExample(){
        return webReqBody.getExampleParamMap();
    }

    /**
     * Wraps the single example map so the body matches an "array" root type.
     */
    public List<Map<String, Object>> getBodyExampleList(){
        List<Map<String, Object>> temp = new ArrayList<>(1);
        Map<String, Object> exampleParamMap = webReqBody.getExampleParamMap();
        temp.add(exampleParamMap);
        return temp;
    }

    public Map<String, Object> getHeaderExample(){
        return webReqHeader.getExampleXParamMap();
    }

    public Map<String, Object> getUrlParamsExample(){
        return webUrlParams.getExampleParamMap();
    }
}
