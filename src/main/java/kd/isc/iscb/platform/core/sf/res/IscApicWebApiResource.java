/*
 * Wraps a configured web API as a script function. The API definition is loaded once when eval
 * runs and captured by the returned function. Each call picks a list body or a map body depending
 * on whether the API's request body root is an array, checks the first argument against that
 * shape, and dispatches through WebApiDispatcher. Headers and query parameters are taken from the
 * second and third arguments only when exactly three arguments are given.
 */
package kd.isc.iscb.platform.core.sf.res;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.api.webapi.WebApi;
import kd.isc.iscb.platform.core.api.webapi.WebApiDispatcher;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 调用第三方接口服务 webapi\表达式调用
 *
 */
public class IscApicWebApiResource extends Resource {

	public IscApicWebApiResource(ResourceCategory type, long id, String name, String title) {
		super(type, id, name, title);
	}

	@Override
	public Object eval(ScriptContext ctx) {
		// 直接加载服务
		final WebApi webApi = WebApi.get(getId());

		return new NativeFunction() {
			@Override
			public Object call(ScriptContext ctx, Object[] args) {
				if (webApi.reqBodyRootTypeIsArrays()) {
					return executeBodyList(args);
				} else {
					return executeBodyMap(args);
				}
			}

			private Object executeBodyList(Object[] args) {
				// Only a call with exactly three arguments sends headers and query parameters;
				// with two arguments the second is ignored, and four or more also send the body
				// alone.
				List<Map<String, Object>> body = getReqBodyList(args);

				// 执行并返回处理结果
				if (args.length == 3) {
					// 传了请求头、请求参数
					@SuppressWarnings("unchecked")
					Map<String, Object> head = (Map<String, Object>) args[1];

					@SuppressWarnings("unchecked")
					Map<String, Object> queryParam = (Map<String, Object>) args[2];

					// A non-null second or third argument that is not a Map fails the cast with
					// ClassCastException.
					return WebApiDispatcher.execute(webApi, body, head, queryParam);
				}
				// 只传入数据体
				return WebApiDispatcher.execute(webApi, body);
			}

			private Object executeBodyMap(Object[] args) {
				// Same three-argument rule as the list case.
				Map<String, Object> body = getReqBodyMap(args);

				// 执行并返回处理结果
				if (args.length == 3) {
					// 传了请求头、请求参数
					@SuppressWarnings("unchecked")
					Map<String, Object> head = (Map<String, Object>) args[1];

					@SuppressWarnings("unchecked")
					Map<String, Object> queryParam = (Map<String, Object>) args[2];

					return WebApiDispatcher.execute(webApi, body, head, queryParam);
				}
				// 只传入数据体
				return WebApiDispatcher.execute(webApi, body);
			}

			private Map<String, Object> getReqBodyMap(Object[] args) {
				Map<String, Object> body;
				// A missing or null first argument gives an empty body; any other value must be a
				// Map and is passed on as the same object.
				if (args.length == 0 || args[0] == null) {
					// 没传数据情况、
					body = new HashMap<String, Object>(1);
				} else {
					if (!(args[0] instanceof Map<?, ?>)) {
						// 数据体没按照map组织，抛异常
						throw new IscBizException(
								ResManager.loadKDString("请求体请按照Map格式传入", "IscApicWebApiResource_0",
										"isc-iscb-platform-core", new Object[0]));
					}
					@SuppressWarnings("unchecked")
					Map<String, Object> temp = (Map<String, Object>) args[0];
					body = temp;
				}
				return body;
			}

			private List<Map<String, Object>> getReqBodyList(Object[] args) {
				List<Map<String, Object>> body;
				// Unlike the map case, only a missing argument yields an empty list; a null first
				// argument fails the instanceof check and raises the List<Map> error.
				if (args.length == 0) {
					// 没传数据情况、
					body = new ArrayList<Map<String, Object>>(1);
				} else {
					if (!(args[0] instanceof List<?>)) {
						// 数据体不是集合
						throw new IscBizException(
								ResManager.loadKDString("请求体请按照List<Map>格式传入", "IscApicWebApiResource_1",
										"isc-iscb-platform-core", new Object[0]));
					}

					List<?> rowList = (List<?>) args[0];
					// Every element is checked before the cast, so a list such as [{a=1}, "x"] is
					// rejected as a whole; null elements are rejected too.
					for (Object o : rowList) {
						if (!(o instanceof Map<?, ?>)) {
							// 数据集合的元素不是Map，抛异常
							throw new IscBizException(
									ResManager.loadKDString("请求体请按照List<Map>格式传入", "IscApicWebApiResource_1",
											"isc-iscb-platform-core", new Object[0]));
						}
					}
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> temp = (List<Map<String, Object>>) args[0];
					body = temp;
				}
				return body;
			}

			@Override
			public String name() {
				return IscApicWebApiResource.this.name();
			}
		};
	}
}
