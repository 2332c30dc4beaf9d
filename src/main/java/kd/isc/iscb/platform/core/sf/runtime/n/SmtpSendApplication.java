/*
 * Runs a flow node that sends an email over the SMTP connection of a configured data source group.
 * Subject and body are rendered from format templates against the current execution. Two addresses
 * are resolved from the variables named by the "mail_recipient" and "mail_sender" parameters.
 * Optional bill details are packed into a BillInfo and passed to the sender with the message. The
 * connection must be an SmtpSender, or the node throws before anything is sent.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.BillInfo;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.SmtpSender;
import kd.isc.iscb.platform.core.sf.util.EmailUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.format.Format;

public class SmtpSendApplication implements Application {
	/**
	 * Expected keys are "mail_recipient" and "mail_sender", each a map with a "var" entry, and
	 * "group", the data source group id.
	 */
	private final Map<String, Object> params;
	private final Format subject;
	private final Format content;

	private final Map<String, String> billMap;

	public SmtpSendApplication(Map<String, Object> params, Format subject, Format content, Map<String, String> billMap) {
		this.params = params;
		this.subject = subject;
		this.content = content;
		this.billMap = billMap;
	}

	@Override
	public void compile(VariableScope scope) {
		// 不需要编译
	}

	@Override
	public void invoke(Execution execution) {
		// A missing key yields null here and fails with a NullPointerException when its "var" is
		// read below.
		Map<String, Object> mailRecipient = (Map<String, Object>) params.get("mail_recipient");
		Map<String, Object> mailSender = (Map<String, Object>) params.get("mail_sender");

		// Templates are rendered before any connection is opened, so rendering errors send
		// nothing.
		String subjectContent = this.subject.translate(execution);
		String emailContent = this.content.translate(execution);

		BillInfo billInfo = parseBillMap(execution);
		String to = D.s(EmailUtil.validateField(execution, D.s(mailRecipient.get("var"))));
		String cc = D.s(EmailUtil.validateField(execution, D.s(mailSender.get("var"))));
		sendEmail(to, cc, subjectContent, emailContent, billInfo);
	}

	/**
	 * With a null or empty bill map, the BillInfo is null and no bill details go to the sender.
	 */
	private BillInfo parseBillMap(Execution execution){
		if(billMap!=null && !billMap.isEmpty()) {
			// Only "id" names a flow variable to resolve; the field, panel and entity names are
			// taken literally from the map.
			String id = D.s(execution.get(D.s(billMap.get("id"))));
			String attField = D.s(billMap.get("attach_field"));
			String attPanel = D.s(billMap.get("attach_panel"));
			String entityName = D.s(billMap.get("entityName"));
			return new BillInfo(entityName,id,attField,attPanel);
		}
		return null;
	}

	private void sendEmail(String to,String cc,String subject,String content,BillInfo billInfo){
		// The group id is read at send time and converted with D.l.
		long groupId = D.l(params.get("group"));
		DataSource dataSource = DataSource.get(groupId);
		long dbLink = dataSource.getDbLink();
		try (ConnectionWrapper connection = ConnectionManager.getConnection(dbLink)) {
			if (!(connection instanceof SmtpSender)) {
				throw new IscBizException(String.format(ResManager.loadKDString("数据源的连接类型不是SMTP类型，请重新选择。",
					"SmtpSendApplication_0", "isc-iscb-platform-core", new Object[0])));
			}
			SmtpSender smtpSender = (SmtpSender) connection;
			smtpSender.send(to,cc,subject,content,billInfo);
		}
	}

}
