/*
 * Builds the runtime step that fetches attachment files of a business record. parse checks the
 * data_schema variable, loads its integration object schema by id, and derives its single
 * primary-key field. It then confirms that the flow variable's declared type id matches the node's
 * schema id. It also requires an attachment panel or field, plus an existing multi-valued result
 * variable. The collected settings go into a GetFileFromIerpApplication registered with biz.
 * Helper checks throw IscBizException, while a schema-id mismatch throws IllegalArgumentException.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.GetFileFromIerpApplication;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableBuilder;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * @description iERP获取附件文件节点解析类
 */
public class GetFileFromIerpParser implements NodeParser{

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		String title = D.s(item.get("title"));
		Map<String, Object> dataSchema = (Map<String, Object>) item.get("data_schema");
		if (dataSchema == null) {
			String tips = String.format(ResManager.loadKDString("节点［%s］的苍穹单据字段为必填项。", "GetFileFromIerpParser_1", "isc-iscb-platform-core",
					new Object[0]), title);
			throw new IscBizException(tips);
		}

		String dataSchemaVarName = D.s(dataSchema.get("var"));
		// This existence check must come before the define attribute is read further down, which
		// calls getAttribute on the looked-up variable without a null check.
		checkVariableExists(node, dataSchemaVarName, title);
		
		// The schema is looked up by the id stored in the node, not by the variable's declared
		// type; the two are compared afterwards.
		DynamicObject metaschema = MetaDataSchema.get(D.l(dataSchema.get("id")));
		if(metaschema == null){
			String tips = String.format(ResManager.loadKDString("节点［%s］的苍穹单据字段关联的集成对象不存在，请检查该集成对象是否存在。",
					"GetFileFromIerpParser_4", "isc-iscb-platform-core", new Object[0]), title);
			throw new IscBizException(tips);
		}
		// A null result means no property row is flagged as primary key, or rows name different
		// primary-key fields.
		String primaryKey = getPrimaryKey(metaschema);
		if(primaryKey == null){
			String tips = String.format(ResManager.loadKDString("节点［%s］的苍穹单据字段，没有获取到集成对象的主键字段，请检查集成对象的属性是否同步了主键字段。",
					"GetFileFromIerpParser_7", "isc-iscb-platform-core", new Object[0]), title);
			throw new IscBizException(tips);
		}
		
		// The variable's define attribute holds type, which is compared as a schema id, and title,
		// which is used only in the mismatch message.
		Map<String, Object> define = (Map<String, Object>) node.getVariable(dataSchemaVarName).getAttribute("define");
		long flowResId = D.l(define.get("type"));
		String flowResName = D.s(define.get("title"));
		// Example: a node id of 500 against a variable type of 501 throws, and the message shows
		// the node's name and id next to the variable's define title and type.
		long nodeResId = D.l(dataSchema.get("id"));
		//比较资源是否正确,不一致则抛异常
		if(flowResId != nodeResId){
			throw new IllegalArgumentException(
					String.format(ResManager.loadKDString(
							"请检查［%s］节点的苍穹单据字段设置，是否流程属性更改了资源但此节点未相应调整。",
							"GetFileFromIerpParser_9", "isc-iscb-platform-core", new Object[0]), title)
							+
							String.format(ResManager.loadKDString("节点当前引用的资源是[%1$s（%2$s）]，而流程引入的资源是[%3$s（%4$s）]",
									"GetFileFromIerpParser_10", "isc-iscb-platform-core", new Object[0]), dataSchema.get("name"),
									dataSchema.get("id"), flowResName, flowResId));
		}
		
		//集成附件分类
		String attachPanel = D.s(item.get("attach_panel"));
		// At least one of the two sources is required. Both may be set, and both are passed on
		// unchanged.
		String attachField = D.s(item.get("attach_field"));
		if(StringUtil.isEmpty(attachPanel) && StringUtil.isEmpty(attachField)){
			String tips = String.format(ResManager.loadKDString("节点［%s］的附件面板或附件字段至少选择一项，才能确定附件来源。",
					"GetFileFromIerpParser_2", "isc-iscb-platform-core", new Object[0]), title);
			throw new IscBizException(tips);
		}
		
		//结果变量
		Map<String, Object> resultVarMap = (Map<String, Object>) item.get("result_var");
		if (resultVarMap == null) {
			String tips = String.format(ResManager.loadKDString("节点【%s】的输出变量为必填项。", "GetFileFromIerpParser_3",
					"isc-iscb-platform-core", new Object[0]), title);
			throw new IscBizException(tips);
		}
		
		String resultVarName = D.s(resultVarMap.get("var"));
		
		checkVariableExists(node, resultVarName, title);
		// Must run after the existence check on the line above, because checkResultVarIsStreams
		// calls isArray without checking for null.
		checkResultVarIsStreams(node, resultVarName, title);

		boolean keepBreakpoint = D.x(item.get("keep_breakpoint"));
		// The whole dataSchema map is passed, not only its id, together with the derived
		// primary-key field name.
		Application app = new GetFileFromIerpApplication(dataSchema, attachPanel, attachField, resultVarName, title, primaryKey, keepBreakpoint);
		node.biz(app);
	}
	
	private void checkVariableExists(NodeBuilder node, String varName, String title) {
		VariableBuilder variable = node.getVariable(varName);
		if (variable == null) {
			String tips = String.format(
					ResManager.loadKDString("节点【%1$s】选择的变量【%2$s】不存在，请确认选择的变量名和流程属性中定义的变量是否一致。",
							"GetFileFromIerpParser_5", "isc-iscb-platform-core", new Object[0]),
					title, varName);
			throw new IscBizException(tips);
		}
	}
	
	/**
	 * Only the multi-valued flag is checked here; the message explains that an attachment-stream
	 * output needs multiple values.
	 */
	private void checkResultVarIsStreams(NodeBuilder node, String varName, String title){
		VariableBuilder variable = node.getVariable(varName);
		if (!variable.isArray()) {
			String tips = String.format(
					ResManager.loadKDString(
							"节点【%1$s】的输出变量【%2$s】为附件流类型，但却没有设置为多值，请到流程属性中重新设置。",
							"GetFileFromIerpParser_6", "isc-iscb-platform-core", new Object[0]),
					title, varName);
			throw new IscBizException(tips);
		}
	}
	
	/**
	 * Walks the prop_entryentity rows and keeps the prop_name of rows flagged is_primary_key, as
	 * long as all flagged rows agree. For example, rows a(pk), b, a(pk) give "a"; a(pk), c(pk)
	 * give null; no flagged rows also give null.
	 */
	private String getPrimaryKey(DynamicObject metaschema){
		String pk = null;
		for(DynamicObject item : metaschema.getDynamicObjectCollection("prop_entryentity")){
			if(item.getBoolean("is_primary_key")){
				String field = D.s(item.get("prop_name"));
				if(pk!=null && !field.equals(pk)){
					return null;
				}
				pk = field;
			}
		}
		return pk;
	}

}
