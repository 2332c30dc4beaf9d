/*
 * Receives one message over the IMAP connection of a data source and copies its fields into flow
 * variables. invoke resolves the connection from the data source's db link and checks that it
 * supports IMAP operations. It then validates the message id expression with EmailUtil and applies
 * each output setter to the received result map. The connection is closed in all cases, with a
 * close error never hiding an earlier failure.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.IMapOperations;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.util.EmailUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;

public class ImapReceiveApplication implements Application{
	
	private final long group;
	private final String msgId;
	private final Map<String, ExprSetter> outputSetters;
	
	
	
	public ImapReceiveApplication(long group, String msgId, Map<String, ExprSetter> outputSetters) {
		this.group = group;
		this.msgId = msgId;
		this.outputSetters = outputSetters;
	}

	@Override
	public void compile(VariableScope scope) {
	}

	@Override
	public void invoke(Execution e) {
		DataSource dataSource = DataSource.get(group);
		long dbLink = dataSource.getDbLink();
		ConnectionWrapper connection = ConnectionManager.getConnection(dbLink);
		Throwable primary = null;
		try {
			// Checked before the cast; the failure still reaches the finally block, so the
			// connection is closed.
			if (!(connection instanceof IMapOperations)) {
				throw new IscBizException(String.format(ResManager.loadKDString("数据源的连接类型不是IMAP类型，请重新选择。", "SmtpSendApplication_1", "isc-iscb-platform-core")));
			}
			IMapOperations cn = (IMapOperations)connection;
			Object id = EmailUtil.validateField(e, msgId);
			Map<String, Object> result = cn.receive(D.s(id));
			// With no message returned, no output variable is set, and the finally block still
			// closes the connection.
			if (result == null) {
				return;
			}
			for (Map.Entry<String, ExprSetter> entry : outputSetters.entrySet()) {
				EmailUtil.setResult(e, result, entry.getValue(), entry.getKey());
			}
		} catch (Throwable t) {
			// Remembered so the finally block can attach a close error as suppressed instead of
			// letting it replace this failure.
			primary = t;
			throw t;
		} finally {
			if (connection != null) {
				if (primary != null) {
					// keep the original failure; a close error is only attached to it
					try {
						connection.close();
					} catch (Throwable closeError) {
						primary.addSuppressed(closeError);
					}
				} else {
					// On the success path a close failure is thrown to the caller.
					connection.close();
				}
			}
		}
	}

}
