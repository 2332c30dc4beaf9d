/*
 * Turns an FTP file-fetch node's settings into a runtime application. parse checks that a data
 * source is chosen and resolves it against the flow's declared resources. It then confirms that
 * the node and the flow point at the same record id. Next it checks the optional file-path
 * variable and the required result variable against the node's variables. Every check throws
 * before anything is attached; only a fully valid node gets a GetFileFromFtpApplication through
 * biz.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.GetFileFromFtpApplication;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableBuilder;
import kd.isc.iscb.util.flow.core.plugin.Application;

public class GetFileFromFtpParser implements NodeParser {
	
	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		FlowBuilder flowBuilder = node.getFlowBuilder();
		String title = D.s(item.get("title"));
		
		// A missing data_source stops parsing at once, because the resource lookup below needs its
		// var entry.
		Map<String, Object> dataSource = (Map<String, Object>) item.get("data_source");
		if (dataSource == null) {
			String tips = String.format(ResManager.loadKDString("节点［%s］的数据源字段为必填项。", "GetFileFromFtpParser_1", "isc-iscb-platform-core",
					new Object[0]), title);
			throw new IscBizException(tips);
		}
		// The flow resource is found by the variable name stored under var; the node title is
		// passed along for error messages.
		Resource dataSourceRes = ServiceFlowParser.getResource(flowBuilder, D.s(dataSource.get("var")), node.getTitle());
		DynamicObject dataSourceResObj = dataSourceRes.getDynamicObject();
		if (dataSourceResObj == null) {
			String tips = String.format(ResManager.loadKDString("节点［%s］引用的数据源不存在。", "GetFileFromFtpParser_4",
					"isc-iscb-platform-core", new Object[0]), title);
			throw new IscBizException(tips);
		}
		
		// Two ids are compared: the one on the flow's resource record and the one saved in the
		// node's own data_source. For example, node id 1001 against flow id 1002 throws, and the
		// message names both resources so the user can pick the resource again.
		long flowResId = D.l(dataSourceResObj.get("id"));
		long nodeResId = D.l(dataSource.get("id"));
		// 比较资源是否正确,不一致则抛异常
		if (flowResId != nodeResId) {
			throw new IllegalArgumentException(
					String.format(ResManager.loadKDString(
							"请检查［%s］节点的数据源设置，是否流程属性更改了资源但此节点未相应调整。",
							"GetFileFromFtpParser_5", "isc-iscb-platform-core", new Object[0]), title)
							+
							String.format(ResManager.loadKDString("节点当前引用的资源是[%1$s（%2$s）]，而流程引入的资源是[%3$s（%4$s）]",
					"GetFileFromFtpParser_6", "isc-iscb-platform-core", new Object[0]), dataSource.get("name"),
					dataSource.get("id"), dataSourceResObj.get("name"), dataSourceResObj.get("id")));
		}
		
		// 文件地址
		Map<String, Object> filePathVar = (Map<String, Object>) item.get("file_path_var");
		// Stays null when no file-path variable is configured, and that null is passed to the
		// application as is.
		String filePathVarName = null;
		if(filePathVar != null){
			filePathVarName = D.s(filePathVar.get("var"));
			checkVariableExists(node, filePathVarName, title);
		}
		
		// 结果变量
		Map<String, Object> resultVarMap = (Map<String, Object>) item.get("result_var");
		if (resultVarMap == null) {
			String tips = String.format(ResManager.loadKDString("节点［%s］的文件变量为必填项。", "GetFileFromFtpParser_3",
					"isc-iscb-platform-core", new Object[0]), title);
			throw new IscBizException(tips);
		}
		String resultVarName = D.s(resultVarMap.get("var"));
		
		// Unlike the file path, the result variable is required, so it is always checked against
		// the node's variables.
		checkVariableExists(node, resultVarName, title);

        //断点续传
        boolean keepBreakpoint = D.x(item.get("keep_breakpoint"));

		// nodeResId equals the flow resource id here, since a mismatch has already thrown above.
		Application app = new GetFileFromFtpApplication(nodeResId, filePathVarName, resultVarName, title, keepBreakpoint);
		node.biz(app);
	}
	
	/**
	 * Fails with IscBizException naming the node title and the variable when the node cannot find
	 * the variable. Only existence is checked, not the variable's type.
	 */
	private void checkVariableExists(NodeBuilder node, String varName, String title) {
		VariableBuilder variable = node.getVariable(varName);
		if (variable == null) {
			String tips = String.format(
					ResManager.loadKDString("节点【%1$s】中选择的变量【%2$s】不存在，请确认选择的变量名和流程属性中定义的变量是否一致。",
							"GetFileFromFtpParser_2", "isc-iscb-platform-core", new Object[0]),
					title, varName);
			throw new IscBizException(tips);
		}
	}
	
}
