/*
 * Runs a flow node that searches an IMAP mailbox for messages within a date range. The node first
 * resolves the start and end dates from flow variables and validates the range. It then opens the
 * connection configured for the data source group and fails unless that connection supports IMAP
 * operations. The list of strings returned by the search is stored through the output setter.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.Date;
import java.util.List;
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
import kd.isc.iscb.util.misc.Pair;

public class ImapSearchApplication implements Application {
	private final long group;
	private final boolean status;// 邮件读取状态，为TRUE时表示邮件被阅读，FALSE时表示邮件未被阅读
	/**
	 * Both sides are maps whose "var" entry names the flow value holding the start or end date.
	 */
	private final Pair<Object, Object> dataRange;
	private final ExprSetter outputSetter;

	public ImapSearchApplication(long groupId, boolean status, Pair<Object, Object> dataRange, ExprSetter outputSetter) {
		this.group = groupId;
		this.status = status;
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
		// A side that is not a Map fails here with a ClassCastException, before any connection is
		// opened.
		Map<String, Object> start = (Map<String, Object>) dataRange.getA();
		Object startVar = start.get("var");
		Object startDate = EmailUtil.validateField(e, D.s(startVar));
		Map<String, Object> end = (Map<String, Object>) dataRange.getB();
		Object endVar = end.get("var");
		Object endDate = EmailUtil.validateField(e, D.s(endVar));
		Date parseStart = EmailUtil.parseDate(startDate, startVar);
		Date parseEnd = EmailUtil.parseDate(endDate, endVar);
		// The range is parsed and checked before a connection is requested, so a bad range never
		// reaches the mailbox.
		EmailUtil.validateDataRange(parseStart, parseEnd);

		long dbLink = dataSource.getDbLink();
		// Try-with-resources closes the connection on every path, including when the type check
		// below throws.
		try (ConnectionWrapper connection = ConnectionManager.getConnection(dbLink)) {

			if (!(connection instanceof IMapOperations)) {
				throw new IscBizException(String.format(ResManager.loadKDString("数据源的连接类型不是IMAP类型，请重新选择。",
					"SmtpSendApplication_1", "isc-iscb-platform-core", new Object[0])));
			}
			IMapOperations cn = (IMapOperations) connection;
			// The read-status flag passes through unchanged, so the node can select read or unread
			// mail.
			List<String> result = cn.search(status, parseStart, parseEnd);
			outputSetter.set(e, result);
		}

	}

}
