/*
 * Turns a notice-sender node's configuration map into a NoticeSenderApplication attached to the
 * node. parse validates the required keys first, then reads every setting as text and merges the
 * ERP and non-ERP recipient fields. buildMessage takes numeric recipient ids from bracketed text
 * and compiles each semicolon-separated recipient variable into an ExprGetter against the flow
 * builder. Title and content are parsed as format templates and passed to the application with the
 * target system, the message and the flow-detail flag.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.isc.iscb.platform.core.constant.MessageType;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.NoticeSenderApplication;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.format.Format;
import kd.isc.iscb.util.misc.StringUtil;

public class NoticeSenderParser implements NodeParser, Const {
	/**
	 * Lookbehind and lookahead keep the brackets out of the match, so each bracket pair yields
	 * only its digits, e.g. "Ann(12);Bob(34)" gives 12 and 34.
	 */
	private static final Pattern ID_REGEX = Pattern.compile("(?<=\\()[0-9]*?(?=\\))");

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		// Runs before any value is read, so all missing required fields are reported together in
		// one exception.
		validateData(item);
		// String.valueOf turns a missing key into the text "null", which is why isNotNullStr also
		// rejects that literal.
		String targetSystem = String.valueOf(item.get("target_system"));

		String noticeMethod = String.valueOf(item.get("notice_method"));
		String recipient = String.valueOf(item.get("recipient"));
		String recipient_noterp=String.valueOf(item.get("recipient_noterp"));

		String recipientvar_erp=String.valueOf(item.get("recipientvar_erp"));
		String recipientvar_noterp=String.valueOf(item.get("recipientvar_noterp"));

		String msgTitle = String.valueOf(item.get("msg_title"));
		String msgContent = String.valueOf(item.get("msg_content"));

		// Non-ERP recipients are appended with no separator because only bracketed ids are taken
		// from the joined text; a missing ERP value becomes "null", which holds no bracketed
		// digits.
		if(isNotNullStr(recipient_noterp)) recipient=recipient+recipient_noterp;
		String recipientvar = "";
		if(isNotNullStr(recipientvar_erp)) {
			recipientvar = recipientvar_erp;
            // Ending the ERP list with ';' keeps the appended non-ERP list a separate entry when
            // split, e.g. "a.b" plus "c" becomes "a.b;c" rather than "a.bc".
            if (!recipientvar.endsWith(";")) recipientvar = recipientvar + ';';
        }
		if(isNotNullStr(recipientvar_noterp)) recipientvar = recipientvar +recipientvar_noterp;

		Map<String, Object> ctx = new HashMap<>();
		FlowBuilder flowBuilder = node.getFlowBuilder();

		// The flag is true when send_flow_details is absent from the item.
		boolean is_send_flow_detail = D.x(item.getOrDefault("send_flow_details",true));
		String notifytype = D.s(item.get("notifytype"));
		MessageType.Message message = buildMessage(noticeMethod, recipient, recipientvar, flowBuilder, notifytype);
		// The ctx map is empty, so the title and content templates are parsed with no pre-bound
		// values here.
		node.biz(new NoticeSenderApplication(MessageType.valueOf(targetSystem), Format.parse(msgTitle, ctx), Format.parse(msgContent, ctx),
				message,is_send_flow_detail));
	}

	/**
	 * Blank text and the literal "null" both count as absent. The argument must not be null, which
	 * holds because each caller passes a String.valueOf result.
	 */
	private boolean isNotNullStr(String value) {
		return value.trim().length()>0 && !"null".equals(value);
	}

	private MessageType.Message buildMessage(String noticeMethod, String recipient, String recipientvar, FlowBuilder flowBuilder,String notifytype) {
		MessageType.Message message = new MessageType.Message();
		message.setNoticeMethod(noticeMethod);

		message.setNotifyType(notifytype);

		// Text with no bracketed digits gives an empty id list rather than an error.
		Matcher idMatcher = ID_REGEX.matcher(recipient);
		List<Long> ids = new ArrayList<>();
		while (idMatcher.find())
			ids.add(Long.parseLong(idMatcher.group()));
		message.setRecipients(ids);

		if (!StringUtil.isEmpty(recipientvar)) {
			// split drops trailing empty strings, so the ';' added after the ERP list creates no
			// empty expression.
			String[] vars = recipientvar.split(";");
			List<ExprGetter> getters = new ArrayList<>(vars.length);
			for (String var : vars)
				getters.add(ServiceFlowParser.parseExprGetter(flowBuilder, var));
			message.setRecipientsVar(getters);
		} else {
			// An empty list rather than null is stored when no recipient variables are set.
			message.setRecipientsVar(new ArrayList<ExprGetter>(0));
		}
		return message;
	}

	/**
	 * Gathers one message per missing field and throws a single KDBizException prefixed with the
	 * node title. target_system and notice_method fail only when null, while title and content
	 * also fail when StringUtil.isEmpty rejects their text.
	 */
	private void validateData(Map<String, Object> item) {
		StringBuilder sb = new StringBuilder();
		if (item.get("target_system") == null)
			sb.append(ResManager.loadKDString("消息接收系统不能为空；", "NoticeSenderParser_0", "isc-iscb-platform-core"));
		if (item.get("notice_method") == null)
			sb.append(ResManager.loadKDString("通知方式不能为空；", "NoticeSenderParser_1", "isc-iscb-platform-core"));
		if (StringUtil.isEmpty(D.s(item.get("msg_title"))))
			sb.append(ResManager.loadKDString("通知标题不能为空；", "NoticeSenderParser_2", "isc-iscb-platform-core"));
		if (StringUtil.isEmpty(D.s(item.get("msg_content"))))
			sb.append(ResManager.loadKDString("通知内容不能为空；", "NoticeSenderParser_3", "isc-iscb-platform-core"));
		if (sb.length() > 0) {
			StringBuilder message = new StringBuilder();
			message.append(String.format(ResManager.loadKDString("节点[%1$s] 中的", "NoticeSenderParser_4", "isc-iscb-platform-core"), item.get("title"))).append(sb);
			throw new KDBizException(message.toString());
		}
	}
}
