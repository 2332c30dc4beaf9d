/*
 * Builds an OpenAPISdkApplication for an OpenAPI-SDK call node from its configuration map. parse
 * requires api_urlformat, then builds request mappings that fill request properties from a flow
 * variable or fixed value, and response mappings that fill flow variables from response
 * properties. Only when is_all_resp is set does it also compile a map from response property names
 * to setters. Each flow variable referenced is checked by its root name against the flow builder's
 * variables, and an unknown one stops parsing with an IscBizException naming the node.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.e.v.Evaluator;
import kd.isc.iscb.platform.core.dc.e.v.EvaluatorFactory;
import kd.isc.iscb.platform.core.dc.e.v.PropertyAssembler;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.OpenAPISdkApplication;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableBuilder;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.accessor.TestedBeforeNameAccessor;
import kd.isc.iscb.util.script.core.Identifier;
import kd.isc.iscb.util.script.core.Reference;
import kd.isc.iscb.util.script.core.Storer;

public class OpenAPISdkInvokeParser implements NodeParser {

	/**
	 * One instance serves every setter compiled in buildExprSetter.
	 */
	private static final Identifier ACCESSOR = new TestedBeforeNameAccessor();
	
	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		String apiUrlformat = D.s(item.get("api_urlformat"));
		// Only a null value is rejected; the message says the node cannot be published or invoked
		// without OpenAPI information.
		if (apiUrlformat == null) {
			throw new IscBizException(ResManager.loadKDString("OpenAPI-SDK调用节点未填写OpenAPI信息，不允许发布或调用。",
					"OpenAPISdkInvokeParser_1", "isc-iscb-platform-core"));
		}
		List<Pair<PropertyAssembler, Evaluator>> mapping_before_reqBody = getRequestMapping(node, item);
		List<Pair<PropertyAssembler, Evaluator>> mapping_before_respBody = getResponseMapping(node, item);


		//是否覆盖上下文
		boolean isAllResp = D.x(item.get("is_all_resp"));
		Map<String, Reference> referenceMap = node.getFlowBuilder().getVariables();
		//创建响应entry的exprSetter
		Map<String, ExprSetter> respExprSetter = buildExprSetter(node, item, isAllResp);
		Application app = new OpenAPISdkApplication(apiUrlformat,  referenceMap, mapping_before_reqBody, mapping_before_respBody,isAllResp,respExprSetter);
		node.biz(app);
	}

	/**
	 * Rows with neither a variable nor a fixed value are skipped. Any variable named must exist in
	 * the flow before its evaluator is built.
	 */
	private List<Pair<PropertyAssembler, Evaluator>> getRequestMapping(NodeBuilder node, Map<String, Object> item) {
		List<Pair<PropertyAssembler, Evaluator>> requestMapping = new ArrayList<>();
		List<Map<String, Object>> reqInfo = (List<Map<String, Object>>) item.get("req_info");
        Map<String, Integer> counter = new HashMap<String, Integer>();
		if (reqInfo != null) {
			for (Map<String, Object> map : reqInfo) {
				String req_body_p_fixed_value = D.s(map.get("req_body_p_fixed_value"));
				String req_body_p_var = D.s(map.get("req_body_p_var"));
				if (req_body_p_fixed_value == null && req_body_p_var == null) {
					continue;
				}
				if (req_body_p_var != null) {
					checkVar(node, req_body_p_var);
				}
				String fullName = D.s(map.get("fullName"));


				// The counter numbers repeated target paths: each later row with the same fullName
				// gets an index one higher than the one before, so two rows for "items.name" get
				// consecutive indexes.
				int index = D.i(counter.get(fullName));
				PropertyAssembler assembler = new PropertyAssembler(null, fullName, index);
				counter.put(fullName, ++index);


				Evaluator evaluator = EvaluatorFactory.get(req_body_p_var, req_body_p_fixed_value, assembler);
				// An evaluator that does not run on the source is rejected and stops the whole
				// parse.
				if(evaluator.runOnSource()){
					requestMapping.add(new Pair<>(assembler, evaluator));
				}else{
					throw new IscBizException(String.format(
							ResManager.loadKDString("OpenAPI调用中，请求信息存在非法的赋值：%s", "OpenAPISdkInvokeParser_2", "isc-iscb-platform-core"),
							req_body_p_fixed_value));
				}

			}

		}

		return requestMapping;

	}

	/**
	 * 获取响应映射
	 */
	private List<Pair<PropertyAssembler, Evaluator>> getResponseMapping(NodeBuilder node, Map<String, Object> item) {
		List<Pair<PropertyAssembler, Evaluator>> responseMapping = new ArrayList<>();
		List<Map<String, Object>> respInfo = (List<Map<String, Object>>) item.get("resp_info");

        Map<String, Integer> counter = new HashMap<String, Integer>();

        if (respInfo != null) {
			for (Map<String, Object> map : respInfo) {
				String resp_var = D.s(map.get("resp_var"));
				if (resp_var != null) {
					checkVar(node, resp_var);

					String fullName = D.s(map.get("fullName"));

					int index = D.i(counter.get(resp_var));
					PropertyAssembler assembler = new PropertyAssembler(null, resp_var, index);
					counter.put(resp_var, ++index);


					Evaluator evaluator = EvaluatorFactory.get(fullName, null, assembler);
					if (evaluator.runOnSource()) {
						responseMapping.add(new Pair<>(assembler, evaluator));

					} else {
						throw new IscBizException(String.format(
								ResManager.loadKDString("OpenAPI调用中，响应信息存在非法的赋值：%s", "OpenAPISdkInvokeParser_3", "isc-iscb-platform-core"),
								resp_var));
					}
				}
			}

		}
		return responseMapping;


	}
	/**
	 * 创建响应实体的exprSetter
	 */
	private Map<String, ExprSetter> buildExprSetter(NodeBuilder node, Map<String, Object> item, boolean isAllResp) {
		List<Map<String, Object>> respInfo = (List<Map<String, Object>>) item.get("resp_info");
		Map<String,ExprSetter> respBody = new HashMap<>(1);
		if(!isAllResp || respInfo == null)return respBody;
		for (Map<String, Object> resp : respInfo) {
			//流程变量-全路径
			String var = D.s(resp.get("resp_var"));
			//流程变量检查
			checkVar(node, var);
			Map<String, Reference> referenceMap = node.getFlowBuilder().getVariables();
			//用于解析变量路径中的 .
			Map<String, Object> ctx = new HashMap<>(referenceMap);
			ctx.put(".", ACCESSOR);
			if (D.s(var) != null) {
				Storer storer = Script.compile(var, ctx).asSetter();
				respBody.put(D.s(resp.get("resp_p_name")), new ExprSetter(storer));
			}
		}
		return respBody;
	}
	/**
	 * Check var
	 */
	private void checkVar(NodeBuilder node, String varFullName) {
		if (varFullName == null) {
			return;
		}
		int index = varFullName.indexOf(".");
		if (index > 0) {
			String var = varFullName.substring(0, index);
			innerCheckVarName(node, var);
		} else {
			innerCheckVarName(node, varFullName);
		}
	}

	/**
	 * Check var name
	 */
	private void innerCheckVarName(NodeBuilder node, String var) {
		VariableBuilder variable = node.getFlowBuilder().getVariable(var);
		if (variable == null) {
			throw new IscBizException(String.format(
					ResManager.loadKDString("节点［%1$s］中流程变量：%2$s不存在。", "OpenAPISdkInvokeParser_4", "isc-iscb-platform-core"),
					node.getTitle(), var));
		}
	}

}
