/*
 * Checks an FTP upload node's configuration and attaches an UpFileToFtpApplication to it. parse
 * requires a data source that matches the resource declared in the flow. It also requires result,
 * path and upload entries whose variable names exist on the node. The first missing or mismatched
 * item throws. The application receives the data source id, the three variable names and the
 * overwrite flag.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.UpFileToFtpApplication;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableBuilder;
import kd.isc.iscb.util.flow.core.plugin.Application;

public class UpFileToFtpParser implements NodeParser {

	/**
	 * The title read from item is used in error messages, while the resource lookup below uses
	 * node.getTitle().
	 */
	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		FlowBuilder flowBuilder = node.getFlowBuilder();
		String title = D.s(item.get("title"));
		// 数据源
		Map<String, Object> dataSource = (Map<String, Object>) item.get("data_source");
		if (dataSource == null) {
			String tips = String.format(ResManager.loadKDString("节点【%s】的数据源字段为必填项。", "UpFileToFtpParser_1", "isc-iscb-platform-core"),
					title);
			throw new IscBizException(tips);
		}

		// Resolves the flow-level resource referenced by the data source's variable name. A
		// resource without a DynamicObject is treated as a missing data source.
		Resource res = ServiceFlowParser.getResource(flowBuilder, D.s(dataSource.get("var")),
				node.getTitle());
		DynamicObject resDynamicObject = res.getDynamicObject();
		if (resDynamicObject == null) {
			String tips = String.format(ResManager.loadKDString("节点［%s］引用的数据源不存在。", "UpFileToFtpParser_6", "isc-iscb-platform-core"),
					title);
			throw new IscBizException(tips);
		}
		// 流程属性关联的数据源
		long resdataId = D.l(resDynamicObject.get("id"));
		// 节点关联的数据源
		long dataSourceId = D.l(dataSource.get("id"));
		// Both ids go through D.l, and the node's saved data source must be the same record the
		// flow declares. For example, a flow resource with id 1001 and a node data source with id
		// 1002 throw, with both names and ids in the message. Unlike the other checks, this one
		// throws IllegalArgumentException.
		if (resdataId != dataSourceId) {
			throw new IllegalArgumentException(
					String.format(ResManager.loadKDString("请检查［%s］节点的数据源设置，是否流程属性更改了资源但此节点未相应调整。",
							"UpFileToFtpParser_7", "isc-iscb-platform-core"), title)
							+ String.format(
									ResManager.loadKDString("节点当前引用的资源是[%1$s（%2$s）]，而流程引入的资源是[%3$s（%4$s）]",
											"UpFileToFtpParser_8", "isc-iscb-platform-core"),
									dataSource.get("name"), dataSource.get("id"), resDynamicObject.get("name"),
									resDynamicObject.get("id")));
		}

		// 上传结果
		Map<String, Object> resultVarMap = (Map<String, Object>) item.get("result_var");
		if (resultVarMap == null) {
			String tips = String.format(ResManager.loadKDString("节点［%s］的上传结果变量为必填项。", "UpFileToFtpParser_3", "isc-iscb-platform-core"),
					title);
			throw new IscBizException(tips);
		}
		String resultVar = D.s(resultVarMap.get("var"));
		// All three variable entries follow the same pattern: the map must be present and its
		// "var" must name a variable declared on the node.
		checkVariableExists(node, resultVar, title);

		// 目录路径
		Map<String, Object> pathVarMap = (Map<String, Object>) item.get("path_var");
		if (pathVarMap == null) {
			String tips = String.format(ResManager.loadKDString("节点［%s］的目录路径变量为必填项。", "UpFileToFtpParser_4", "isc-iscb-platform-core"),
					title);
			throw new IscBizException(tips);
		}
		String path = D.s(pathVarMap.get("var"));
		checkVariableExists(node, path, title);

		// 上传文件
		Map<String, Object> uploadVarMap = (Map<String, Object>) item.get("upload_var");
		if (uploadVarMap == null) {
			String tips = String.format(ResManager.loadKDString("节点［%s］的上传文件变量为必填项。", "UpFileToFtpParser_5", "isc-iscb-platform-core"),
					title);
			throw new IscBizException(tips);
		}
		String uploadFile = D.s(uploadVarMap.get("var"));
		checkVariableExists(node, uploadFile, title);

		// 重名文件更新
		boolean isUpdate = D.x(item.get("is_update"));

		// The arguments go in this order: data source id, upload file, path, result variable,
		// title, flag. That differs from the order in which the entries are checked above.
		Application app = new UpFileToFtpApplication(dataSourceId, uploadFile, path, resultVar, title, isUpdate);

		node.biz(app);

	}

	/**
	 * Used by all three variable checks; the message carries the node title and the name that was
	 * looked up.
	 */
	private void checkVariableExists(NodeBuilder node, String variable, String title) {
		VariableBuilder var = node.getVariable(variable);
		if (var == null) {
			String tips = String.format(ResManager.loadKDString("节点 【%1$s】 选择变量(%2$s)不存在，请确认选择的变量名和流程属性中定义的变量是否一致。",
					"UpFileToFtpParser_2", "isc-iscb-platform-core"), title, variable);
			throw new IscBizException(tips);
		}
	}

}
