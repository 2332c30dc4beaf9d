/*
 * Runs a flow node that searches a POP3 mailbox for messages between two dates and stores the
 * resulting list of strings in one output variable. The start and end dates are read through the
 * "var" entries of the two range maps. Each is resolved from the execution, parsed and then
 * checked as a range before any connection is opened. The data source group's connection must
 * support POP3 operations, or the node throws a business exception.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.Date;
import java.util.List;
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
import kd.isc.iscb.util.misc.Pair;

public class Pop3SearchApplication implements Application {
	private final long group;
	/**
	 * The first side of the pair holds the start date and the second holds the end; each is a map
	 * with a "var" entry.
	 */
	private final Pair<Object, Object> dataRange;
	private final ExprSetter outputSetter;

	public Pop3SearchApplication(long groupId, Pair<Object, Object> dataRange, ExprSetter outputSetter) {
		this.group = groupId;
		this.dataRange = dataRange;
		this.outputSetter = outputSetter;
	}

	@Override
	public void compile(VariableScope scope) {
		// 不需要编译
	}

	@Override
	public void invoke(Execution e) {
		DataSource dataSource = DataSource.get(group);
		Map<String, Object> start = (Map<String, Object>) dataRange.getA();
		Object startVar = start.get("var");
		Object startDate = EmailUtil.validateField(e, D.s(startVar));
		Map<String, Object> end = (Map<String, Object>) dataRange.getB();
		Object endVar = end.get("var");
		Object endDate = EmailUtil.validateField(e, D.s(endVar));
		Date parseStart = EmailUtil.parseDate(startDate, startVar);
		Date parseEnd = EmailUtil.parseDate(endDate, endVar);
		// Validation runs before the connection is requested, so an invalid range costs no mailbox
		// access.
		EmailUtil.validateDataRange(parseStart, parseEnd);

		long dbLink = dataSource.getDbLink();
		// The connection is closed when the block exits, whether the search succeeds or throws.
		try (ConnectionWrapper connection = ConnectionManager.getConnection(dbLink)) {

			if (!(connection instanceof Pop3Operations)) {
				throw new IscBizException(String.format(ResManager.loadKDString("数据源的连接类型不是POP3类型，请重新选择。",
					"SmtpSendApplication_2", "isc-iscb-platform-core", new Object[0])));
			}
			Pop3Operations cn = (Pop3Operations) connection;
			// The first argument is always false here; unlike the IMAP node, this node offers no
			// read-status choice.
			List<String> result = cn.search(false, parseStart, parseEnd);
			outputSetter.set(e, result);
		}
	}
	
}
