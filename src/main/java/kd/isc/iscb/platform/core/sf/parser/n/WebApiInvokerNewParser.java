/*
 * Parses a WebAPI call node. It reads webapi_config, resolves the named WebAPI resource through
 * the flow, and compiles (PropertyAssembler, Evaluator) pair lists for the URL parameters, request
 * headers, request body and formatted response, plus a map of script setters for an unformatted
 * response. The URL, header and body builders share one pattern: skip incomplete entries, check
 * the referenced flow variable with checkVar, number repeats of each target column, build an
 * evaluator, and keep it only if it runs on the source. The WebAPI config flag need_format_result
 * decides which response builder does work: buildRespBody only when it is set, buildExprSetter
 * only when it is not, so one of the two results is empty. Everything goes into a
 * WebApiApplicationNew given to node.biz.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.isc.iscb.platform.core.api.webapi.WebApi;
import kd.isc.iscb.platform.core.dc.e.v.Evaluator;
import kd.isc.iscb.platform.core.dc.e.v.EvaluatorFactory;
import kd.isc.iscb.platform.core.dc.e.v.PropertyAssembler;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.WebApiApplicationNew;
import kd.isc.iscb.platform.core.sf.runtime.n.WebApiUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.accessor.TestedBeforeNameAccessor;
import kd.isc.iscb.util.script.core.Identifier;
import kd.isc.iscb.util.script.core.Reference;
import kd.isc.iscb.util.script.core.Storer;

public class WebApiInvokerNewParser implements NodeParser, Const {
	/**
	 * Put into each script context under the key "." when buildExprSetter compiles response
	 * setters.
	 */
	private static final Identifier ACCESSOR = new TestedBeforeNameAccessor();
	@SuppressWarnings("unchecked")
	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		String title = node.getTitle();

		Map<String, Object> webapiConfig = (Map<String, Object>) item.get("webapi_config");
		if (webapiConfig == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("WebAPI调用节点配置信息不完整，请打开流程图检查[%s]节点。",
					"WebApiInvokerParser_4", "isc-iscb-platform-core"), title));
		}

		// The WebAPI alias. checkWebApi rejects an empty alias before the flow tries to resolve it
		// as a resource.
		String alias = D.s(webapiConfig.get("webapi"));
		checkWebApi(title, alias);

		FlowBuilder flowBuilder = node.getFlowBuilder();
		Resource resource = ServiceFlowParser.getResource(flowBuilder, alias, title);
		long id = resource.getId();

		// Its configuration object (getCfg) feeds buildReqBody, buildRespBody and buildExprSetter.
		WebApi webApi = WebApi.get(id);

		Map<String, Reference> referenceMap = node.getFlowBuilder().getVariables();
		// The flow's variable names. checkVar validates every referenced source or target variable
		// against this set.
		Set<String> var = referenceMap.keySet();
		
		List<Pair<PropertyAssembler, Evaluator>> mapping_before_urlParams = buildUrlParams(var, webapiConfig);
		List<Pair<PropertyAssembler, Evaluator>> mapping_before_reqHeader = buildReqHeader(var, webapiConfig);
		List<Pair<PropertyAssembler, Evaluator>> mapping_before_reqBody = buildReqBody(var, webapiConfig, webApi.getCfg());
		List<Pair<PropertyAssembler, Evaluator>> mapping_before_respBody = buildRespBody(var, webApi, webapiConfig);
		// Filled only when need_format_result is not set; otherwise empty, and the response is
		// mapped through mapping_before_respBody instead.
		Map<String, ExprSetter> respBody = buildExprSetter(node, webApi, webapiConfig);
		
		
		
		WebApiApplicationNew app = new WebApiApplicationNew(webApi, webapiConfig, referenceMap, mapping_before_urlParams, mapping_before_reqHeader, mapping_before_reqBody, mapping_before_respBody, respBody);

		node.biz(app);
	}

	private void checkWebApi(String title, String webapi) {
		if (StringUtil.isEmpty(webapi)) {
			throw new IscBizException(String.format(ResManager.loadKDString("WebAPI调用节点[%s]的WebAPI为必填项。",
					"WebApiInvokerParser_5", "isc-iscb-platform-core"), title));
		}
	}

	/**
	 * 参数映射
	 * 
	 * @param var
	 * @param webapiConfig
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private List<Pair<PropertyAssembler, Evaluator>> buildUrlParams(Set<String> var,
			Map<String, Object> webapiConfig) {
		// urlParams maps each target parameter name to a map holding param_need, param_fixed_value
		// and param_var.
		Map<String, Object> params = (Map<String, Object>) webapiConfig.get("urlParams");
		Map<String, Integer> indexMap = new HashMap<>(params.size());
		List<Pair<PropertyAssembler, Evaluator>> mapping_before_urlParams = new ArrayList<>(params.size());
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			Map<String, String> values = (Map<String, String>) entry.getValue();
			// Parameters not marked as needed produce no mapping at all.
			if (!D.x(values.get("param_need"))) {
				continue;
			}
			String tarColumn = D.s(entry.getKey()); // 目标列
			String fixed_value = D.s(values.get("param_fixed_value")); // 固定值
			String srcColumn = D.s(values.get("param_var")); // 变量名称
			// An entry needs a target name plus either a variable or a fixed value. A fixed value
			// alone skips the variable check, because checkVar returns on null.
			if (tarColumn == null || (srcColumn == null && fixed_value == null)) {
				continue;
			}
			checkVar(var, srcColumn);

			// 获取下标
			int index = D.i(indexMap.get(tarColumn));
			indexMap.put(tarColumn, index + 1);

			PropertyAssembler assembler = new PropertyAssembler(null, tarColumn, index);

			Evaluator evaluator = EvaluatorFactory.get(srcColumn, fixed_value, assembler);
			// An evaluator that cannot run on the source is rejected with an error naming the
			// fixed value, rather than dropped.
			if (evaluator.runOnSource()) {
				mapping_before_urlParams.add(new Pair<PropertyAssembler, Evaluator>(assembler, evaluator));
			}else {
				throw new IscBizException(String.format(ResManager.loadKDString("WebAPI调用中,URL参数存在非法的赋值:%s", "XWebAPI_1", "isc-iscx-platform-core"),fixed_value));
			}

		}
		return mapping_before_urlParams;
	}

	/**
	 * Only the root of a dotted path is checked. "order.id" requires a flow variable "order",
	 * while "amount" requires "amount" itself. Because the dot must be after position 0, ".x" is
	 * checked as a whole. A null name passes.
	 */
	private void checkVar(Set<String> var, String varStr) {
		if(varStr==null) {	
			return;
		}
		int index = varStr.indexOf(".");
		if (index > 0) {
			String temp = varStr.substring(0, index);
			if (!var.contains(temp)) {
				throw new KDBizException(String.format(
						ResManager.loadKDString("WebAPI节点中的变量%s在流程变量中已经不存在,请重新编辑WebAPI节点", "WebApiInvokerParser_6",
								"isc-iscx-platform-core"),
						temp));
			}
		} else {
			if (!var.contains(varStr)) {
				throw new KDBizException(String.format(
						ResManager.loadKDString("WebAPI节点中的变量%s在流程变量中已经不存在,请重新编辑WebAPI节点", "WebApiInvokerParser_6",
								"isc-iscx-platform-core"),
						varStr));
			}
		}
	}

	/**
	 * 请求体映射
	 * 
	 * @param var
	 * @param webapiConfig
	 * @param obj
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private List<Pair<PropertyAssembler, Evaluator>> buildReqBody(Set<String> var, Map<String, Object> webapiConfig,
			DynamicObject obj) {
		// iscb_webapi_define customize webapi 需要先进行解析 里面的数据优先级高
		// 其中param_name是全路径字符串
		DynamicObjectCollection webReqBodyEntries = obj.getDynamicObjectCollection("web_req_body");
		// Keys are full parameter paths built from each entry's name and its parent chain (pid);
		// values are the values predefined in the WebAPI definition. Insertion order follows the
		// definition entries.
		Map<String, Object> iscbWebApiDefine = new LinkedHashMap<>(webReqBodyEntries.size());
		for (DynamicObject reqBodyEntry : webReqBodyEntries) {
			String value = D.s(reqBodyEntry.get("req_b_param_value"));
			iscbWebApiDefine.put(getFullKeyStr(reqBodyEntry.getString("req_b_param_name"), webReqBodyEntries, D.l(reqBodyEntry.get("pid")), "req_b_param_name"), value);
		}
		
		Map<String, Object> params = (Map<String, Object>) webapiConfig.get("reqBody");
		Map<String, Integer> indexMap = new HashMap<>(params.size());
		List<Pair<PropertyAssembler, Evaluator>> mapping_before_reqBody = new ArrayList<>(params.size());
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			String tarColumn = D.s(entry.getKey()); // 目标列
			Map<String, String> values = (Map<String, String>) entry.getValue();
			// When the definition already supplies a value for this path, the node's own mapping
			// for it is skipped, so the definition takes priority.
			String value = D.s(iscbWebApiDefine.get(tarColumn));
			if (value != null){
				continue;
			}
			String srcColumn = D.s(values.get("body_var")); // 变量名称
			String fixed_value = D.s(values.get("body_fixed_value")); // 固定值
			if (tarColumn == null || (srcColumn == null && fixed_value == null)) {
				continue;
			}
			checkVar(var, srcColumn);
			// 获取下标
			int index = D.i(indexMap.get(tarColumn));
			indexMap.put(tarColumn, index + 1);
			PropertyAssembler assembler = new PropertyAssembler(null, tarColumn, index);
			Evaluator evaluator = EvaluatorFactory.get(srcColumn, fixed_value, assembler);
			if (evaluator.runOnSource()) {
				mapping_before_reqBody.add(new Pair<PropertyAssembler, Evaluator>(assembler, evaluator));
			}else {
				throw new IscBizException(String.format(ResManager.loadKDString("WebAPI调用中,请求体存在非法的赋值:%s", "XWebAPI_0", "isc-iscx-platform-core"),fixed_value));
			}

		}
		return mapping_before_reqBody;
	}
	
	/**
	 * Delegates to WebApiUtil. str is the entry name, pid its parent id, and nameStr the column
	 * holding names in reqBody.
	 */
	public static String getFullKeyStr(String str, DynamicObjectCollection reqBody, long pid, String nameStr) {
		return WebApiUtil.getFullKeyStr(str, reqBody, pid, nameStr);
	}

	/**
	 * 响应输出参数映射 只做变量赋值
	 * 
	 * @param var        流程变量
	 * @param webApi     WebAPI
	 * @param webapiConfig 节点上的配置
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private List<Pair<PropertyAssembler, Evaluator>> buildRespBody(Set<String> var, WebApi webApi,
			Map<String, Object> webapiConfig) {
		Map<String, Object> params = (Map<String, Object>) webapiConfig.get("respBody");
		List<Pair<PropertyAssembler, Evaluator>> mapping_before_respBody = new ArrayList<>(params.size());
		DynamicObject obj = webApi.getCfg();
		// Mappings are built only for a formatted result. Otherwise the empty list is returned,
		// and buildExprSetter handles the response.
		if (D.x(obj.get("need_format_result"))) {
			Map<String, Integer> indexMap = new HashMap<>(params.size());
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				Map<String, String> values = (Map<String, String>) entry.getValue();
				String srcColumn = D.s(entry.getKey()); // 源列
				String tarColumn = D.s(values.get("resp_body_var")); // 变量名称
				if (tarColumn == null || srcColumn == null) {
					continue;
				}
				// Strips the "$out." prefix so that "$out.result" is checked and assigned as the
				// flow variable "result".
				tarColumn = tarColumn.replace("$out.", "");
				checkVar(var, tarColumn);
				// 获取下标
				int index = D.i(indexMap.get(tarColumn));
				indexMap.put(tarColumn, index + 1);

				PropertyAssembler assembler = new PropertyAssembler(null, tarColumn, index);
				// The response field name is the source, and there is no fixed value. Unlike the
				// other builders, pairs that cannot run on the source are dropped silently.
				Evaluator evaluator = EvaluatorFactory.get(srcColumn, null, assembler);
				if (evaluator.runOnSource()) {
					mapping_before_respBody.add(new Pair<PropertyAssembler, Evaluator>(assembler, evaluator));
				}
			}

		}
		return mapping_before_respBody;
	}
	
	
	
	private Map<String, ExprSetter> buildExprSetter(NodeBuilder node, WebApi webApi,
			Map<String, Object> webapiConfig) {
		Map<String, Object> params = (Map<String, Object>) webapiConfig.get("respBody");
		DynamicObject obj = webApi.getCfg();
		Map<String, ExprSetter> respBody = new HashMap<>(params.size());
		// Setters are compiled only when the result is not formatted, the opposite case from
		// buildRespBody.
		if (!D.x(obj.get("need_format_result"))) {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				Map<String, String> values = (Map<String, String>) entry.getValue();
				String var = values.get("resp_body_var");
				Map<String, Reference> referenceMap = node.getFlowBuilder().getVariables();
				// A fresh context for each entry: the flow variables plus the "." accessor used
				// when the expression is compiled.
				Map<String, Object> ctx = new HashMap<>(referenceMap);
				ctx.put(".", ACCESSOR);
				if (D.s(var) != null) {
					// The expression text, for example a variable path, is compiled into a Storer.
					// It is keyed by the response field name, which the runtime uses to write that
					// field's value.
					Storer storer = Script.compile(var, ctx).asSetter();
					respBody.put(entry.getKey(), new ExprSetter(storer));
				}
			}
		}
		return respBody;
	}

	/**
	 * 构建请求头
	 * 
	 * @param var
	 * @param webapiConfig
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private List<Pair<PropertyAssembler, Evaluator>> buildReqHeader(Set<String> var,
			Map<String, Object> webapiConfig) {
		// Same pattern as buildUrlParams, using header_need, header_fixed_value and header_var,
		// with its own error message for assignments that cannot run on the source.
		Map<String, Object> params = (Map<String, Object>) webapiConfig.get("reqHeader");
		Map<String, Integer> indexMap = new HashMap<>(params.size());
		List<Pair<PropertyAssembler, Evaluator>> mapping_before_reqHeader = new ArrayList<>(params.size());
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			Map<String, String> values = (Map<String, String>) entry.getValue();
			if (!D.x(values.get("header_need"))) {
				continue;
			}
			String tarColumn = D.s(entry.getKey()); // 目标列
			String fixed_value = D.s(values.get("header_fixed_value")); // 固定值
			String srcColumn = D.s(values.get("header_var")); // 变量名称
			if (tarColumn == null || (srcColumn == null && fixed_value == null)) {
				continue;
			}
			checkVar(var, srcColumn);
			// 获取下标
			int index = D.i(indexMap.get(tarColumn));
			indexMap.put(tarColumn, index + 1);
			PropertyAssembler assembler = new PropertyAssembler(null, tarColumn, index);
			Evaluator evaluator = EvaluatorFactory.get(srcColumn, fixed_value, assembler);

			if (evaluator.runOnSource()) {
				mapping_before_reqHeader.add(new Pair<PropertyAssembler, Evaluator>(assembler, evaluator));
			}else {
				throw new IscBizException(String.format(ResManager.loadKDString("WebAPI调用中,请求头存在非法的赋值:%s", "XWebAPI_2", "isc-iscx-platform-core"),fixed_value));
			}
		}
		return mapping_before_reqHeader;
	}
	
	
	
	

}
