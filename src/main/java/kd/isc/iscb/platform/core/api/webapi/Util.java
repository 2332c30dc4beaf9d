/*
 * Static helpers shared by the web API code. They evaluate named parameters against a context,
 * split and URL-encode query or form strings, and read the Content-Type and multipart boundary
 * from header maps. They also guess a content type from a body string, turn XML or JSON text into
 * maps and map Java values to IscFieldType. generateHttpItemFromIscScript compiles a script with
 * the stubs from replaceHttpFunction in its context, runs it, and returns what HttpRecorder holds,
 * opening recording before and closing it after. The class keeps no state of its own.
 */
package kd.isc.iscb.platform.core.api.webapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.IscScript;
import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;
import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.quick.HttpRecorder;
import kd.isc.iscb.platform.core.api.quick.stub.HttpAccessStub;
import kd.isc.iscb.platform.core.api.quick.stub.HttpGetStub;
import kd.isc.iscb.platform.core.api.quick.stub.HttpInvokeStub;
import kd.isc.iscb.platform.core.api.quick.stub.HttpPostStub;
import kd.isc.iscb.platform.core.api.webapi.multipart.stub.HttpToolKitStub;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.WebServiceStub;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.misc.SystemContext;
import kd.isc.iscb.util.script.misc.Xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Webapi帮助类
 *
 */
public class Util {

	/**
	 * 解析参数，返回最终结果
	 */
	public static Map<String, Object> evalParam(Map<String, Param> paramMap, Map<String, Object> ctx, boolean omitEmptyParams) {
		// Returns null rather than an empty map when there are no parameters, so callers must
		// handle null.
		if (CollectionUtils.isEmpty(paramMap)) {
			return null;
		}
		Set<Entry<String, Param>> entries = paramMap.entrySet();
		// LinkedHashMap keeps the entries in the order paramMap yields them.
		Map<String, Object> map = new LinkedHashMap<String, Object>(entries.size());
		for (Entry<String, Param> entry : entries) {
			String name = entry.getKey();
			Param param = entry.getValue();
			Object value = param.eval(ctx);
			// A null result is dropped only when omitEmptyParams is set; otherwise the key is kept
			// with a null value.
			if (value == null && omitEmptyParams) {
				continue;
			}
			map.put(name, value);
		}
		return map;
	}
	
	/**
	 * 将URL中查询参数字符串初始化为Map
	 *
	 * @param urlParam
	 * @return
	 */
	public static Map<String, Object> initUrlParamMap(String urlParam) {
		// No URL decoding happens here. For example, "a=1&b&c=x=y" gives a→"1", b→"" because b has
		// no '=', and c→"x=y" because only the first '=' splits. A later duplicate key overwrites
		// the earlier one. Pieces for which D.s returns null are skipped.
		String[] params = urlParam.split("&");
		Map<String, Object> queryParamMap = new LinkedHashMap<>(params.length);
		for (int i = 0; i < params.length; i++) {
			String param = D.s(params[i]);
			if (param != null) {
				int j = param.indexOf("=");
				String key = j < 0 ? param : param.substring(0, j);
				String value = j < 0 ? "" : param.substring(j + 1);
				queryParamMap.put(key, value);
			}
		}
		return queryParamMap;
	}
	
	/**
	 * 返回内容类型，例如：application/json
	 *
	 * @param webReqHeaders
	 * @return
	 */
	public static String getContentType(Map<String, Object> webReqHeaders) {
		// Tries the two common spellings first, then scans every header name case-insensitively,
		// so "CONTENT-TYPE" is still found. The first match in iteration order wins, and the
		// method returns null if there is none.
		String contentType = D.s(webReqHeaders.get("Content-Type"));
		if (contentType == null) {
			contentType = D.s(webReqHeaders.get("content-type"));
		}
		if (contentType == null) {
			for (Entry<String, Object> e : webReqHeaders.entrySet()) {
				String headName = e.getKey();
				if ("content-type".equalsIgnoreCase(headName)) {
					contentType = D.s(e.getValue());
					break;
				}
			}
		}
		return contentType;
	}
	
	/**
	 * 根据发送数据判断Content-Type
	 * @param bodyStr
	 * @return
	 */
	public static String getContentTypeByBodyStr(String bodyStr) {
		if (bodyStr == null) {
			return null;
		}
		// Only the start of the string is checked, so leading whitespace defeats the JSON and XML
		// tests. For example, "a=1&b=2" contains '=' and is treated as form data, an empty string
		// is also form data, and "hello" gives null.
		if (bodyStr.startsWith("{") || bodyStr.startsWith("[")) {
			return "application/json";
		} else if (bodyStr.startsWith("<?xml")) {
			return "text/xml";
		} else if (bodyStr.length() == 0 || bodyStr.contains("=")) {
			return "application/x-www-form-urlencoded";
		} else {
			return null;
		}
	}
	
	/**
	 * 返回boundary
	 * The MIME type 'multipart/form-data' encoded messages: {"Content-Type":"multipart/form-data; boundary=2de7d481e5654214a6c1cd24939ffb9a"}
	 * @param webReqHeaders
	 * @return
	 */
	public static String findBoundaryInHeaders(Map<String, Object> webReqHeaders) {
		String contentType = getContentType(webReqHeaders);
		if (contentType == null || !contentType.contains("multipart/form-data")) {
			return null;
		}
		String tag = "boundary=";
		// The test is index > 0 because a value that already contains multipart/form-data can't
		// begin with the tag. Everything after "boundary=" is taken as the boundary.
		int index = contentType.indexOf(tag);
		if (index > 0) {
			return D.s(contentType.substring(index + tag.length()));
		}
		return null;
	}
	
	/**
	 * 根据参数构建multipart/form-data内容类型 
	 * @param boundary
	 * @return
	 */
	public static String generateMultipartContentType(String boundary) {
		String s = boundary;
		// A null boundary gets a freshly generated one, so two calls without a boundary give
		// different content types.
		if (s == null) {
			s = newBoundary();
		}
		return "multipart/form-data; boundary=" + s;
	}
	
	/**
	 * 生成新的boundary。格式：'--------------------ISCB' + 随机UUID的murmur32哈希. 
	 * @return
	 */
	public static String newBoundary() {
		return "--------------------ISCB" + Hash.mur32(UUID.randomUUID());
	}

	/**
	 * XML字符串转换成map
	 * 
	 * @param xmlStr
	 * @return
	 */
	public static Map<String, Object> xmlToMap(String xmlStr) {
		// Only the root element's children are converted, and the root's own name is dropped. A
		// null result becomes an immutable empty map; any other non-map result raises
		// UnsupportedOperationException naming its class.
		Document doc = Xml.parse(xmlStr);
		Node root = doc.getDocumentElement();
		NodeList childs= root.getChildNodes();
		Object obj = WebServiceStub.wrap(childs);
		if (obj == null) {
			return Collections.emptyMap();
		}
		if (obj instanceof Map) {
			return (Map<String, Object>) obj;
		}
		throw new UnsupportedOperationException(String.format(ResManager.loadKDString("xml片段只支持返回map类型数据，当前返回了%s。", "Util_30", "isc-iscb-platform-core", new Object[0]), obj.getClass()));
	}

	/**
	 * Creates a new document whose only child is an element with the given name and returns that
	 * element; the document is reached through its owner document.
	 */
	private static Element createRootElement(String rootName) {
		Document doc = Xml.newDocument();
		Element root = doc.createElement(rootName);
		doc.appendChild(root);
		return root;
	}

	/**
	 * 将key编码, 如果key已经编码, 就不编码
	 */
	public static String encode(String key, Object value) {
		// A List repeats the key once per element, so key "id" with [1, 2] gives "id=1&id=2". Any
		// other value gives one pair.
		if (value instanceof List) {
			return encodeListValue(key, (List<Object>) value);
		} else {
			return encodeSingleValue(key, value);
		}
	}

	/**
	 * An empty list gives an empty string, not "key=".
	 */
	private static String encodeListValue(String key, List<Object> listValue) {
		StringBuilder s = new StringBuilder();

		for (Object v : listValue) {
			if (s.length() > 0) {
				s.append('&');
			}
			s.append(encodeSingleValue(key, v));
		}
		return s.toString();
	}

	private static String encodeSingleValue(String key, Object v) {
		StringBuilder s = new StringBuilder();

		s.append(encodeWhenNotContainPercent(key));
		s.append('=');
		// A null value encodes as "key=" with nothing after the '='.
		String value = v == null ? "" : v.toString();
		s.append(encodeWhenNotContainPercent(value));
		return s.toString();
	}

	/**
	 * 将key编码, 如果key已经编码, 就不编码
	 */
	public static String encode(Map<String, Object> data) {
		StringBuilder s = new StringBuilder();
		// Pairs follow the map's iteration order and are joined by '&'; an empty map gives an
		// empty string.
		for (Entry<String, Object> e : data.entrySet()) {
			if (s.length() > 0) {
				s.append('&');
			}

			String key = e.getKey();
			Object v = e.getValue();
			s.append(encode(key, v));
		}

		return s.toString();
	}

	private static String encodeWhenNotContainPercent(String sourceStr) {
		// Any string containing '%' passes through unchanged, so "50%" is not encoded while "a b"
		// becomes "a+b".
		if (sourceStr.contains("%")) {
			return sourceStr;
		}
		return encode(sourceStr);
	}

	private static String encode(String value) {
		try {
			// URLEncoder applies form encoding, so a space becomes '+'. Java always supports
			// UTF-8, so the catch only wraps the checked exception.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw CommonError.INVALID_CHARSET.create(e, "UTF-8");
		}
	}
	
	
	/**
	 * 根据对象值,判断字段类型
	 * @param object
	 * @return
	 */
	public static IscFieldType getIscFieldTypeFromValue(Object object) {
		// Only these exact wrapper types match. Short, Float, BigInteger, null and every other
		// value give UNKNOWN.
		if (object instanceof Integer) {
			return IscFieldType.INT;
		} else if (object instanceof Boolean) {
			return IscFieldType.BOOLEAN;
		}else if (object instanceof String) {
			return IscFieldType.STRING;
		} else if (object instanceof Long) {
			return IscFieldType.LONG;
		} else if (object instanceof Double) {
			return IscFieldType.DOUBLE;
		} else if (object instanceof BigDecimal) {
			return IscFieldType.DECIMAL;
		} else {
			return IscFieldType.UNKNOWN;
		}
	}
	
	/**
	 * 根据对象值,判断字段类型
	 * @param object
	 * @return
	 */
	public static IscFieldType getIscFieldTypeFromValue2(Object object) {
		// Same mapping as getIscFieldTypeFromValue except that strings map to STRING2.
		if (object instanceof Integer) {
			return IscFieldType.INT;
		} else if (object instanceof Boolean) {
			return IscFieldType.BOOLEAN;
		} else if (object instanceof String) {
			return IscFieldType.STRING2;
		} else if (object instanceof Long) {
			return IscFieldType.LONG;
		} else if (object instanceof Double) {
			return IscFieldType.DOUBLE;
		} else if (object instanceof BigDecimal) {
			return IscFieldType.DECIMAL;
		} else {
			return IscFieldType.UNKNOWN;
		}
	}
	
	public static boolean isEmpty(Object val) {
		// Whitespace-only values are not empty; a non-null object is judged by its toString().
		return val == null || val.toString().length() == 0;
	}
	
	public static Map<String, Object> getDataMap(String sourceData) {
		if (sourceData == null) {
			return null;
		}
		// OrderedField keeps JSON object key order. For an array, only the first element is used,
		// and only if it is an object: "[{"a":1},{"a":2}]" gives {a=1}, while "[]", "[1]" or a
		// bare scalar give null.
		Object o = JSON.parse(sourceData, Feature.OrderedField);

		Map<String, Object> mapValue = null;
		if (o instanceof List) {
			List listValue = (List) o;
			Object val = listValue.isEmpty() ? null : listValue.get(0);
			if (val instanceof Map) {
				mapValue = (Map<String, Object>) val;
			}

		} else if (o instanceof Map) {
			mapValue = (Map<String, Object>) o;
		}
		return mapValue;
	}
	
	public static HttpItem generateHttpItemFromIscScript(String script) {
		try {
			// Recording is opened before compiling and evaluating, and the finally block closes it
			// even when either step throws. getHttpItem is read while recording is still open.
			// Compile failures are wrapped in IscBizException, but failures from eval propagate as
			// they are.
			HttpRecorder.openRecording();

			Script exe;
			try {
				exe = IscScript.compile(script, replaceHttpFunction());
			} catch (Throwable e) {
				throw new IscBizException(ResManager.loadKDString("输入的集成脚本不合法，错误原因：", "Util_7", "isc-iscb-platform-core", new Object[0]), e);
			}
			exe.eval();

			return HttpRecorder.getHttpItem();

		} finally {
			HttpRecorder.closeRecording();
		}
	}
	
	public static DynamicObject queryConnTypeByConn(DynamicObject cn) {
		// Finds the isc_connection_type record whose number equals the connection's database_type
		// field.
		QFilter qFilter = new QFilter("number", "=", cn.getString("database_type"));
		return BusinessDataServiceHelper.loadSingleFromCache("isc_connection_type", new QFilter[]{qFilter});
	}
	
	public static HashMap<String, Object> replaceHttpFunction() {
		// Each stub is stored under its own name(); a repeated name would replace the earlier
		// entry.
		HashMap<String, Object> ctx = new HashMap<>();

		HttpAccessStub access = new HttpAccessStub();
		HttpGetStub get = new HttpGetStub();
		HttpPostStub post = new HttpPostStub();
		HttpInvokeStub invoke = new HttpInvokeStub();

		ctx.put(access.name(), access);
		ctx.put(get.name(), get);
		ctx.put(post.name(), post);
		ctx.put(invoke.name(), invoke);

		HttpToolKitStub kit = new HttpToolKitStub();
		ctx.put(kit.name(), kit);

		return ctx;
	}
	
	/**
	 * 判读当前环境是否配置为调试模式
	 * @return
	 */
	public static boolean isDebugMode() {
		// 开发或者测试环境下，直接是调试模式
		if (SystemContext.isDevEnv() || SystemContext.isTestEnv()) {
			return true;
		} else {
			// 生产环境再判断上下文是否调试模式
			return D.x(ContextUtil.getTenantProperty("isc_debug_mode"));
		}
	}
	
}
