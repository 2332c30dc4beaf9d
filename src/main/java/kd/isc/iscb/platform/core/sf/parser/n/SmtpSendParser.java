/*
 * Validates the settings of a mail-sending node and turns them into an SmtpSendApplication
 * attached to the node. parse checks the title and data source first, then the recipient, sender,
 * subject and content fields. Next it checks that an SMTP connection exists for the data source's
 * group, and last the optional attachment settings. Any failed check throws before anything is
 * attached. The subject and content are parsed as Format templates against a new empty context,
 * while the group, title and addresses reach the application in a separate params map.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.SmtpSender;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.SmtpSendApplication;
import kd.isc.iscb.platform.core.sf.util.EmailUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableBuilder;
import kd.isc.iscb.util.format.Format;

public class SmtpSendParser implements NodeParser, Const {

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		String title = EmailUtil.validateTitle(item);
		// 校验数据源存不存在，要存在来确定连接的有没有
		long groupId = EmailUtil.validateDataSource(item, title);
		validateRecipient(item);
		validateSender(item);
		validateSubject(item);
		validateContent(item);
		// 判断该邮件服务有没有
		EmailUtil.validateConnection(groupId, title, SmtpSender.class);
		Map<String, String> billMap = validateBillMap(node, item, title);
		// A new empty map passed to both Format.parse calls, so the subject and content templates
		// share this one instance.
		Map<String, Object> ctx = new HashMap<>();
		SmtpSendApplication application = createSmtpApplication(item, ctx, groupId, title, billMap);
		node.biz(application);
	}

	private void validateContent(Map<String, Object> item) {
		String content = D.s(item.get("content"));
		// Whitespace-only content counts as empty: "   " trims to "" and is rejected. Recipient,
		// sender and subject follow the same rule below.
		if (content == null || content.trim().isEmpty()) {
			throw new IscBizException(String.format(ResManager.loadKDString("邮件发送节点消息内容不能为空",
					"SmtpSendParser_4", "isc-iscb-platform-core")));
		}
	}

	/**
	 * 校验收件人邮箱
	 *
	 * @param item
	 */
	private static void validateRecipient(Map<String, Object> item) {
		// Only presence is checked here, not address format. buildSmtpParams later passes on the
		// raw item value, not this trimmed test.
		String mailRecipient = D.s(item.get("mail_recipient"));
		if (mailRecipient == null || mailRecipient.trim().isEmpty()) {
			throw new IscBizException(String.format(ResManager.loadKDString("邮件发送节点收件人邮箱不能为空",
					"SmtpSendParser_0", "isc-iscb-platform-core")));
		}
	}

	/**
	 * 校验发件人邮箱
	 *
	 * @param item
	 */
	private static void validateSender(Map<String, Object> item) {
		String mailSender = D.s(item.get("mail_sender"));
		if (mailSender == null || mailSender.trim().isEmpty()) {
			throw new IscBizException(String.format(ResManager.loadKDString("邮件发送节点抄送人邮箱不能为空",
					"SmtpSendParser_1", "isc-iscb-platform-core")));
		}
	}

	/**
	 * 主题不能传空
	 *
	 * @param item
	 */
	private static void validateSubject(Map<String, Object> item) {
		String subject = D.s(item.get("subject"));
		if (subject == null || subject.trim().isEmpty()) {
			throw new IscBizException(String.format(ResManager.loadKDString("邮件发送节点主题不能为空",
					"SmtpSendParser_3", "isc-iscb-platform-core")));
		}
	}

	/**
	 * 校验附件关联的单据信息是否完整填写了
	 *
	 * @param item
	 * @param title
	 */
	private Map<String, String> validateBillMap(NodeBuilder node, Map<String, Object> item,
			String title) {
		// Attachment settings are all-or-nothing. If none of the four keys is set, the result is
		// an empty map. Otherwise data_schema and bill_id must both be set, plus at least one of
		// attach_field or attach_panel. For example, a node with only attach_field set fails the
		// next test and throws, while data_schema, bill_id and attach_panel together pass.
		if (item.get("data_schema") != null || item.get("bill_id") != null || item.get("attach_field") != null || item.get("attach_panel") != null) {
			if (item.get("data_schema") != null && item.get("bill_id") != null && (item.get("attach_field") != null || item.get("attach_panel") != null)) {
				Map<String, Object> dataSchema = (Map<String, Object>)item.get("data_schema");
				if (dataSchema == null) {
					return Collections.emptyMap();
				}
				String dataSchemaVarName = D.s(dataSchema.get("var"));
				// The data_schema entry must be a map whose "var" names a variable declared on the
				// node; an unknown name throws with both the node title and that name.
				VariableBuilder variable = node.getVariable(dataSchemaVarName);
				if (variable == null) {
					String tips = String.format(
							ResManager.loadKDString("节点【%1$s】选择的变量【%2$s】不存在，请确认选择的变量名和流程属性中定义的变量是否一致。",
									"GetFileFromIerpParser_5", "isc-iscb-platform-core"),
							title, dataSchemaVarName);
					throw new IscBizException(tips);
				} else { // 都存在，也校验了变量的存在性
					// bill_id is also cast to a map, and only its "var" entry, converted with D.s,
					// is stored as "id".
					Map<String, Object> billId = (Map)item.get("bill_id");
					Object id = billId.get("var");
					Map<String, String> billMap = new HashMap<>(4);
					billMap.put("entityName", D.s(dataSchema.get("fullname")));
					billMap.put("attach_panel", D.s(item.get("attach_panel")));
					billMap.put("attach_field", D.s(item.get("attach_field")));
					billMap.put("id", D.s(id));
					return billMap;
				}
			} else {
				// 部分字段有值但未填完整
				throw new IscBizException(String.format(
						ResManager.loadKDString("发送邮件节点附件信息存在未填字段",
								"SmtpSendParser_2", "isc-iscb-platform-core")));
			}
		} else {
			return Collections.emptyMap();
		}
	}

	private SmtpSendApplication createSmtpApplication(Map<String, Object> item, Map<String, Object> ctx,
			long groupId, String title, Map<String, String> billMap) {

		Map<String, Object> params = buildSmtpParams(groupId, title, item);
		// Subject and content are parsed once, when the node is built.
		Format subject = Format.parse(D.s(item.get("subject")), ctx);
		Format content = Format.parse(D.s(item.get("content")), ctx);
		return new SmtpSendApplication(params, subject, content, billMap);
	}

	/**
	 * 邮件的群组ID以及邮箱信息
	 *
	 * @param groupId
	 * @param title
	 * @param item
	 * @return
	 */
	private Map<String, Object> buildSmtpParams(long groupId, String title, Map<String, Object> item) {
		// Recipient and sender are copied from item as raw objects, not as the D.s strings used
		// during validation.
		Map<String, Object> params = new HashMap<>(8);
		params.put("group", groupId);
		params.put("title", title);
		params.put("mail_recipient", item.get("mail_recipient"));
		params.put("mail_sender", item.get("mail_sender"));
		return params;
	}
}
