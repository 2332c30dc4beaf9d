/*
 * Sends a per-row system message after a data-copy row succeeds or fails, driven by a
 * notification-scheme object. The constructor caps the message count, seeds the shared ctx map
 * with schema, trigger, task and template values, compiles each recipient expression into a
 * Script, and resolves fixed recipients from person, outside-person and position fields. Each
 * public sendMessage call skips rows marked ignored, counts itself against the cap held on the
 * DataCopyParam, writes the row data and error into ctx, then evaluates recipients, title and
 * content against ctx and sends through MessageType.COSMIC. Because ctx is reused, every send
 * overwrites the previous row's keys.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.constant.MessageType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;

public class DataCopyMessageSender {

	private static final Log logger = LogFactory.getLog(DataCopyMessageSender.class);
	private final Map<String, Object> ctx = new HashMap<>();

	private static final List<String> PERSON_STR = Arrays.asList(new String[] { "person_var", "outsideperson_var" });
	private static final List<String> MSG_STR = Arrays.asList(new String[] { "msg_title", "msg_content" });
	/**
	 * Evaluated against ctx, whose msg_title entry is filled from the scheme in initCtx.
	 */
	private final Script titleScript = Script.compile("$${msg_title}");
	private final Script contentScript = Script.compile("$${msg_content}");
	private final Map<String, Script> personScriptMap = new HashMap<>();
	private final int MAX_MSG_NUM;
	private final DataCopyParam dataCopyParam;
	private final String MESSAGE_SENDER_NUMBER;
	private final List<Long> recipients = new ArrayList<>();
	private final String notifyType;

	public DataCopyMessageSender(DataCopyParam param, DynamicObject object) {
		dataCopyParam = param;
		// The configured limit is clamped to 500: a maxmsgnum of 800 gives 500, while 20 stays 20.
		MAX_MSG_NUM = Math.min(D.i(object.get("maxmsgnum")), 500);
		MESSAGE_SENDER_NUMBER = D.s(object.get("number"));
		initCtx(object);
		initPersonScript(object);
		buildMessage(object);
		notifyType = D.s(object.getString("notifytype"));
	}

	public void sendMessage(
			DataCopyEvent.Type type, Map<String, Object> src, Map<String, Object> tar, Throwable error) {
		// 被标记为忽略的单据不发送单据通知
		if (MarkedReader.isIgnored(src) || MarkedReader.isIgnored(tar)) {
			return;
		}
		// The counter is incremented before sending, so attempts that later fail still use up the
		// quota.
		if (overMaxSendNum(type)) return;
		MessageType.Message message = new MessageType.Message();
		message.setNoticeMethod("system_message");
		message.setRecipients(recipients);
		message.setNotifyType(notifyType);
		// Any failure while building or sending is logged as a warning instead of propagating, so
		// one bad row does not stop the copy.
		try {
			String desc = castDesc(type.name());
			sendMessage(desc, src, tar, error, message);
		} catch (Exception e) {
			logger.warn("单据级消息发送失败，单据通知方案编码为[" + MESSAGE_SENDER_NUMBER + "]，启动方案编码为[" + dataCopyParam.getTrigger().get("number")
					+ "]，异常信息：xxx" + StringUtil.getCascadeMessage(e), e);
		}

	}

	/**
	 * With a cap of 500, call 501 logs one warning and returns true; calls 502 onward return true
	 * silently.
	 */
	private boolean overMaxSendNum(DataCopyEvent.Type type) {
		int execNum = dataCopyParam.incMessageCount();
		if (execNum > MAX_MSG_NUM) {
			if (execNum == MAX_MSG_NUM + 1) {
				logger.warn("当前执行情况：" + castDesc(type.name())
						+ "编码为[" + dataCopyParam.getTrigger().get("number")
						+ "]的启动方案对应的单据通知方案[" + MESSAGE_SENDER_NUMBER
						+ "]单据级消息通知发送条数超出最大阈值" + MAX_MSG_NUM + "，已取消发送。");
			}
			return true;
		}
		return false;
	}

	/**
	 * Only the OnRowSuccess and OnRowFailed names are mapped to localized text; any other enum
	 * name is returned as is.
	 */
	private String castDesc(String desc) {
		if ("OnRowSuccess".equals(desc)) {
			return ResManager.loadKDString("单据执行成功", "DataCopyMessageSender_5", "isc-iscb-platform-core");
		} else if ("OnRowFailed".equals(desc)) {
			return ResManager.loadKDString("单据执行失败", "DataCopyMessageSender_6", "isc-iscb-platform-core");
		}
		return desc;
	}

	private void sendMessage(String statusDesc, Map<String, Object> src, Map<String, Object> tar, Throwable error,
			MessageType.Message message) {
		prepareCtx(statusDesc, src, tar, error);
		setPerson(message);
		MessageSendUtil.checkRecipientsLength(message.getRecipients());
		setMsg(message);
		MessageType.COSMIC.send(message);
	}

	private void setPerson(MessageType.Message message) {
		List<Long> tempList = new ArrayList<>();
		// A Map value contributes its "id" unless that is 0, a List contributes every element, and
		// any other value is converted directly; a conversion failure is rethrown naming the
		// variable and its value.
		for (Map.Entry<String, Script> entry : personScriptMap.entrySet()) {
			Object value = entry.getValue().eval(ctx);
			try {
				// 单人变量
				if (value instanceof Map) {
					Map map = (Map) value;
					long pid = D.l(map.get("id"));
					if (pid != 0) {
						tempList.add(pid);
					}
				} else if (value instanceof List) {
					// 多人变量
					List list = (List) value;
					for (Object val : list) {
						tempList.add(D.l(val));
					}
				} else {
					long pid = D.l(value);
					tempList.add(pid);
				}
			} catch (Exception ex) {
				throw new UnsupportedOperationException(String.format(
						ResManager.loadKDString("单据消息发送的接收人变量: “%1$s”取到的值不正确，实际值为:%2$s，请确认该变量的取值为苍穹的人员或者是手机号码。",
								"DataCopyMessageSender_7", "isc-iscb-platform-core"), entry.getKey(), value), ex);
			}
		}
		// The result is a Set, so duplicate person ids gathered from several variables collapse to
		// one recipient.
		Set<Long> desiredRecipients = MessageSendUtil.getDesiredRecipients(tempList);
		message.setRecipients(new ArrayList<>(desiredRecipients));
	}

	private void setMsg(MessageType.Message message) {
		message.setFinalMsgTitle(D.s(titleScript.eval(ctx)));
		message.setFinalMsgContent(D.s(contentScript.eval(ctx)));
	}

	/**
	 * 把消息接收人解析为公式
	 */
	private void initPersonScript(DynamicObject object) {
		for (String fieldName : PERSON_STR) {
			String str = D.s(object.getString(fieldName));
			if (str != null) {
				// Fields hold semicolon-separated expressions; each is keyed by its own text, so
				// the same expression in both fields is compiled and evaluated once.
				String[] persons = str.split(";");
				for (String person : persons) {
					personScriptMap.put(person, Script.compile(person));
				}
			}
		}
	}

	private void initCtx(DynamicObject object) {
		ctx.put("schema_id", dataCopyParam.getSchema().getPkValue());
		ctx.put("schema_number", dataCopyParam.getSchema().get("number"));
		ctx.put("schema_name", dataCopyParam.getSchema().get("name"));

		ctx.put("trigger_id", dataCopyParam.getTrigger().getPkValue());
		ctx.put("trigger_number", dataCopyParam.getTrigger().get("number"));
		ctx.put("trigger_name", dataCopyParam.getTrigger().get("name"));
		ctx.put("task_id", dataCopyParam.getExecutionId());
		if (dataCopyParam.getExecution() != null) {
			ctx.put("task_number", dataCopyParam.getExecution().getString("number"));
			ctx.put("task_name", dataCopyParam.getExecution().getString("name"));
		}
		// Templates are stored only when set, so an empty title or content leaves its key absent
		// from ctx.
		for (String s : MSG_STR) {
			String str = D.s(object.getString(s));
			if (str != null) {
				ctx.put(s, str);
			}
		}
	}

	private void prepareCtx(String desc, Map<String, Object> src, Map<String, Object> tar, Throwable error) {
		ctx.put("data_execute_status", desc);
		ctx.put("src", src);
		ctx.put("tar", tar);
		// The error keys are explicitly nulled when there is no error so a previous failed row's
		// message does not leak into this one.
		if (error != null) {
			ctx.put("$error", StringUtil.getCascadeMessage(error));
			ctx.put("$error_tag", StringUtil.toString(error));
		} else {
			ctx.put("$error", null);
			ctx.put("$error_tag", null);
		}
	}

	/**
	 * Fixed recipients are gathered once at construction, from explicit person and outside-person
	 * lists and from everyone holding the configured position.
	 */
	private void buildMessage(DynamicObject object) {
		String person = D.s(object.get("person"));
		if (person != null) {
			buildMessage(person);
		}
		person = D.s(object.get("outsideperson"));
		if (person != null) {
			buildMessage(person);
		}
		String position = D.s(object.get("position"));
		if (position != null) {
			List<Long> personByPosition = MessageSendUtil.getPersonByPosition(position);
			Set<Long> desiredRecipients = MessageSendUtil.getDesiredRecipients(personByPosition);
			recipients.addAll(desiredRecipients);
		}
	}

	private void buildMessage(String person) {
		List<Long> ids = MessageSendUtil.matcher(person);
		recipients.addAll(MessageSendUtil.getDesiredRecipients(ids));
	}

}
