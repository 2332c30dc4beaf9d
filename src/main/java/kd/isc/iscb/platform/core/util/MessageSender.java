/*
 * Sends the notifications configured for a data copy execution. executeSend asks getSendMsg for
 * enabled notification records whose trigger matches the execution's data_copy_trigger_id and
 * whose execute-state text contains the current state. It then calls sendMsg for each record.
 * sendMsg picks the message type from the state and fills the template. It posts to the message
 * center through sendMessage when internal recipients exist, and also passes the text to
 * SendMsgUtil for short messages to outside persons.
 */
package kd.isc.iscb.platform.core.util;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.api.IMessageCenterService;
import kd.isc.iscb.platform.core.constant.ExecutionStatus;
import kd.isc.iscb.platform.core.dc.e.MessageSendUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 消息发送中心
 */
public class MessageSender {

	private static final String FIELD_STATE = "state";

	private static final Log log = LogFactory.getLog(MessageSender.class);
	
	private static final String ISC_MSG_NOTIFICATION = "isc_message_notification";
	private static final String MESSAGE = "message";
	private static final String WARNING = "warning";
	private static final String ALARM = "alarm";

	/**
	 * 执行消息发送
	 * @param exe
	 *            执行实例
	 */
	public static void executeSend(DynamicObject exe) {
		// Each notification is sent in its own try block, so an exception from sendMsg, such as
		// the empty-recipient error, only skips that one notification and is logged as a warning.
		for (DynamicObject msgInfo : getSendMsg(exe)) {
			try {
				sendMsg(msgInfo, exe);// 发送消息
				log.info("Message have been send！task: " + exe.get("number") + "[" + exe.get("id") + "]");
			} catch (Throwable e) {
				log.warn("Send message failed! task: " + exe.get("number") + "[" + exe.get("id") + "]", e);
			}
		}
	}

	private static void sendMsg(DynamicObject msgNotification, DynamicObject exe) {
		MessageInfo messageInfo = new MessageInfo();
		// Finished gives a normal message, fail or partial gives an alarm, and any other state
		// gives a warning.
		if (exe.getString(FIELD_STATE).equals(ExecutionStatus.FINISHED.getStatus())) {
			messageInfo.setType(MESSAGE);
		} else if (exe.getString(FIELD_STATE).equals(ExecutionStatus.FAIL.getStatus()) || exe.getString(FIELD_STATE).equals(ExecutionStatus.PART.getStatus())) {
			messageInfo.setType(ALARM);
		} else {
			messageInfo.setType(WARNING);
		}
		String notifytype = D.s(msgNotification.getString("notifytype"));
		if (notifytype != null && notifytype.startsWith(",") && notifytype.endsWith(",")) {
			String substring = notifytype.substring(1, notifytype.length() - 1);
			messageInfo.setNotifyType(substring);
		}
		String person = D.s(msgNotification.getString("person"));
		String outsidePerson = msgNotification.getString("outsideperson");
		String position = D.s(msgNotification.getString("position"));
		// It is an error only when all three recipient sources are empty; outside persons alone
		// are enough to continue, because they receive only short messages.
		if (StringUtils.isEmpty(person) && StringUtils.isEmpty(outsidePerson) && StringUtils.isEmpty(position)) {
			throw new IscBizException(ResManager.loadKDString("消息接收人为空.", "MessageSender_0", "isc-iscb-platform-core", new Object[0]));
		}
		// Brace placeholders such as {name} are filled from the execution record; an empty
		// template falls back to the default summary text.
		String content = SendMsgUtil.getStrContainData(exe, msgNotification.getString("msg_content"), "{", "}", true);// 需替换的字符串内容
		Set<Long> ids = MessageSendUtil.getAllPerson(person, position);
		if(!ids.isEmpty()){
			MessageSendUtil.checkRecipientsLength(ids);
			sendMessage(exe, messageInfo, content, ids);
		}else{
			log.warn("本次系统消息不满足发送条件，当前获取在职人员的列表为空，故忽略。");
		}
		// This runs whether or not internal recipients were found; SendMsgUtil returns at once
		// when no outside person is set.
		SendMsgUtil.sendShortMesagge(outsidePerson,content);
	}
	
	private static void sendMessage(DynamicObject exe, MessageInfo messageInfo, String content, Set<Long> ids) {
		messageInfo.setUserIds(new ArrayList<>(ids));
		messageInfo.setTag(ResManager.loadKDString("集成云", "MessageSender_1", "isc-iscb-platform-core", new Object[0]));
		messageInfo.setTitle(String.format(ResManager.loadKDString("%s执行日志信息", "MessageSender_2", "isc-iscb-platform-core", new Object[0]),exe.getString("name")));
		messageInfo.setContent(content);
		messageInfo.setContentUrl(SendMsgUtil.getUrlInfoWithModal(exe.getString("id")));
		messageInfo.setPubaccNumber("systempubacc");
		// This overwrites the content set above, so the message center receives the trimmed text.
		messageInfo.setContent(MessageSendUtil.getTrimContent(content));
		long id = ((IMessageCenterService) ServiceFactory.getService(IMessageCenterService.class)).sendMessage(messageInfo);
		log.info("消息中心返回的消息id:" + id);
	}

	/**
	 * getSendMsg:获取需要发送的消息. <br/>
	 * 
	 * @param exe
	 * @return
	 */
	private static DynamicObject[] getSendMsg(DynamicObject exe) {
		long triggerId = exe.getLong("data_copy_trigger_id");
		// Selects distinct ids of enabled notifications (fstate '1') for this trigger whose
		// fexcute text contains the execution state, matched with LIKE.
		String sql = "select distinct n.fid AS fid "
				+ " from t_isc_msg_object t "
				+ " inner join t_isc_msg_notification n on t.fid=n.fid "
				+ " where n.fstate='1' and t.ftrigger=" + triggerId + " and t.fexcute like '%" + exe.getString(FIELD_STATE) + "%'";
		List<Long> msgIds = new ArrayList<>();
		try (Connection cn = TX.getConnection("ISCB", true)) {
			for (DataRow row : DbUtil.executeList(cn, sql, Collections.emptyList(), Collections.emptyList())) {
				msgIds.add(D.l(row.get("fid")));
			}
		} catch (Throwable e) {
			// A query failure is only logged, so msgIds keeps whatever rows were read and the load
			// below still runs with that list.
			log.warn("MessageSender.getSendMsg(DynamicObject exe) failed.", e);
		}
		QFilter[] qfs = new QFilter[] {new QFilter("id", "in", msgIds)};
		DynamicObject[] msgNotifications = BusinessDataServiceHelper.load(ISC_MSG_NOTIFICATION, "number,name,channel,person,"
				+ "outsideperson,msg_content,position,notifytype", qfs);
		return msgNotifications;
	}
}
