/*
 * Runs a flow node that fetches one message over POP3 and spreads its fields into flow variables.
 * It resolves the message id from the execution, receives the message as a map, and gives each
 * configured output setter the field named by its key. If the receive returns null, the node ends
 * without assigning any output.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.Pop3Operations;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.util.EmailUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;

public class Pop3ReceiveApplication implements Application {
	private final long group;
	/**
	 * The id is resolved through EmailUtil.validateField against the execution; it is not used
	 * literally.
	 */
	private final String msgId;
	private final Map<String, ExprSetter> outputSetters;

	public Pop3ReceiveApplication(long group,String msgId,Map<String, ExprSetter> outputSetters) {
		this.group = group;
		this.msgId = msgId;
		this.outputSetters = outputSetters;
	}

	@Override
	public void compile(VariableScope scope) {
		// 不需要编译
	}

	@Override
	public void invoke(Execution e) {
		DataSource dataSource = DataSource.get(group);
		
		long dbLink = dataSource.getDbLink();
		try (ConnectionWrapper connection = ConnectionManager.getConnection(dbLink)) {

			if (!(connection instanceof Pop3Operations)) {
				throw new IscBizException(String.format(ResManager.loadKDString("数据源的连接类型不是POP3类型，请重新选择。",
					"SmtpSendApplication_2", "isc-iscb-platform-core", new Object[0])));
			}
			
			Pop3Operations cn = (Pop3Operations) connection;
			// The id is resolved only after the connection type is confirmed.
			Object id = EmailUtil.validateField(e, msgId);
			Map<String, Object> result = cn.receive(D.s(id));
			// On a null result the outputs keep whatever values they had before.
			if (result == null) {
				return;
			}
			
			// Each entry pairs a result field name with the setter that stores it.
			for (Map.Entry<String, ExprSetter> entry : outputSetters.entrySet()) {
				EmailUtil.setResult(e, result, entry.getValue(), entry.getKey());
			}
		}
	}

}
