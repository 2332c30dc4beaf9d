/*
 * Compiles an external-workflow node. Entity, operation and the bill-id expression are required,
 * and the proxy user is optional. At run time the bill-id value is converted to a string and sent
 * as a one-element list to ExecuteWfUtil.initiateWorkflow.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Collections;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.self.ExecuteWfUtil;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.NodeApplication;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.NodeBuilder;

/**
 * 外部工作流：为单据（entity，单据 id 为表达式 bill_id）以操作（operation）发起宿主平台的工作流，可由代理用户（proxy_user）发起。
 */
public class ExternalWorkflowParser implements NodeParser, Const {

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		final String entity = NodeUtil.required(node, item, "entity");
		final String operation = NodeUtil.required(node, item, "operation");
		final ExprGetter billId = NodeUtil.getter(node, NodeUtil.required(node, item, "bill_id"));
		// proxy_user is not checked here; whatever D.s returns for it is passed on unchanged.
		final String proxyUser = D.s(item.get(PROXY_USER));
		node.biz(new NodeApplication(e -> ExecuteWfUtil.initiateWorkflow(entity, operation,
				Collections.singletonList(D.s(billId.get(e))), proxyUser, null)));
	}
}
